/*
 * Lets any ImageView load an image from a URL through Picasso.
 */
package com.jalsarel.mygirlfriend.ext

import android.widget.ImageView
import com.squareup.picasso.Picasso

fun ImageView.loadUrl(url: String?) {
    Picasso.with(context).load(url).into(this)
}
