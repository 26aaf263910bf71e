// Stand-in for the Facebook Audience Network banner, an ad service that is not rebuilt.
package com.facebook.ads

class AdView {
    fun destroy() {}
}
