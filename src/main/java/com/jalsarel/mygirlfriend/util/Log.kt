/*
 * Thin wrapper that passes debug messages to Android's Log.d unchanged.
 */
package com.jalsarel.mygirlfriend.util

object Log {
    fun d(tag: String, message: String) {
        android.util.Log.d(tag, message)
    }
}
