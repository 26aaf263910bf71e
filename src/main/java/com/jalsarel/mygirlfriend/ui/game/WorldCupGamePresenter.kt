/*
 * Presenter for the world-cup game screen: it loads a banner ad into the host activity and reads
 * item lists from a Firebase Realtime Database node for the view. The view passed in is cast to
 * Activity to find the ad view, so it must be an Activity. Each Rx subscription goes into one
 * CompositeDisposable, and clearDisposable empties it. The view calls clearDisposable when it goes
 * away, so pending reads stop reaching it.
 */
package com.jalsarel.mygirlfriend.ui.game

import android.app.Activity
import android.view.View
import com.androidhuman.rxfirebase2.database.RxFirebaseDatabase
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.jalsarel.mygirlfriend.R
import com.jalsarel.mygirlfriend.model.GlobalData
import com.jalsarel.mygirlfriend.model.WorldCupItem
import com.jalsarel.mygirlfriend.util.Log
import io.reactivex.disposables.CompositeDisposable

class WorldCupGamePresenter(private val view: WorldCupGameContract.View) : WorldCupGameContract.Presenter {

    companion object {
        val TAG: String = WorldCupGamePresenter::class.java.simpleName
        private val DELAY_TIME = 1000
    }


    private val database: FirebaseDatabase by lazy {
        FirebaseDatabase.getInstance()
    }

    private val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    /**
     * Built during construction, so this forces the lazy database getter right away.
     */
    private val worldcupReference: DatabaseReference = database.getReference("worldcup")
    private val whatTodayInfoReference: DatabaseReference = FirebaseDatabase.getInstance().getReference("whatTodayInfo")

    override fun clearDisposable() {
        compositeDisposable.clear()
    }

    override fun start() {
        adInit()
    }

    private fun adInit() {
        val context = getActivity()

        val adRequest: AdRequest = AdRequest.Builder().build()
        context.findViewById<AdView>(R.id.adView).loadAd(adRequest)
        // Made visible only after loadAd has been called on the same view.
        with(context.findViewById<AdView>(R.id.adView), {
            visibility = View.VISIBLE
        })
    }

    private fun getActivity() = view as Activity


    private fun getWhatTodayInfoList() {
        if (GlobalData.whatTodayInfoList.isNotEmpty()) {
            return//이미 데이터를 가져 왔으면 재호출 하지 않는다.
        }

        // The progress dialog shows on subscribe and hides through doAfterTerminate, after either
        // success or error.
        val disposable = RxFirebaseDatabase.data(whatTodayInfoReference)
                .doOnSubscribe {
                    view.showProgressDialog()
                }
                .doAfterTerminate {
                    view.hideProgressDialog()
                }
                .subscribe({
                }, {
                    // Errors are only logged, and the dialog still closes.
                    Log.d(TAG, it.toString())
                })

        compositeDisposable.add(disposable)
    }


    /**
     * Reads worldcup/<whatTodayJsonPath> once and turns each direct child into a WorldCupItem,
     * keeping snapshot order. It then hands the whole list to the view at once. For example, a
     * node with three children yields a three-item list.
     */
    override fun worldCupItemList(whatTodayJsonPath: String) {
        Log.d(TAG, "getWorldCupItemList")

        val disposable = RxFirebaseDatabase.data(worldcupReference.child(whatTodayJsonPath))
                .subscribe({
                    val worldCupItemList: MutableList<WorldCupItem> = mutableListOf()

                    for (postSnapshot: DataSnapshot? in it.children) {
                        val item: WorldCupItem? = postSnapshot?.getValue(WorldCupItem::class.java)

                        worldCupItemList.add(item!!)
                    }
                    view.setWorldCupItemList(worldCupItemList)

                }, {
                    // Errors are only logged; the view gets no list and no notice.
                    Log.d(TAG, it.toString())
                })

        // Tracked so that clearDisposable can cancel the read if the screen closes before data
        // arrives.
        compositeDisposable.add(disposable)
    }

}
