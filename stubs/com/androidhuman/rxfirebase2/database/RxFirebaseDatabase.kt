// Stand-in for rxfirebase2's RxFirebaseDatabase, which no registry serves: reads a reference
// once through the database stand-in into an RxJava 2 Single.
package com.androidhuman.rxfirebase2.database

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import io.reactivex.Single

object RxFirebaseDatabase {
    @JvmStatic
    fun data(ref: DatabaseReference): Single<DataSnapshot> = Single.create { emitter ->
        ref.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) = emitter.onSuccess(dataSnapshot)

            override fun onCancelled(databaseError: DatabaseError) = emitter.onError(databaseError.toException())
        })
    }
}
