/*
 * Base activity giving subclasses the signed-in user's uid; it throws when nobody is signed in.
 */
package com.jalsarel.mygirlfriend

import android.support.v7.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth

open class BaseActivity : AppCompatActivity() {

    fun getUid(): String = FirebaseAuth.getInstance().currentUser!!.uid
}
