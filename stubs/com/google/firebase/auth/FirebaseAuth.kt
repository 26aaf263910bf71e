// Stand-in for Firebase Auth, a sign-in service that is not rebuilt: one user, signed in for the
// whole run, whose uid is made at start.
package com.google.firebase.auth

import java.util.UUID

class FirebaseUser(val uid: String)

class FirebaseAuth private constructor() {
    val currentUser: FirebaseUser? = FirebaseUser(UUID.randomUUID().toString())

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance() = instance
    }
}
