/*
 * Presenter for the main screen that drives two AdMob ads through the host activity. start loads
 * an interstitial that shows itself once loaded, and builds a native-ad TedAdmobDialog used as the
 * exit dialog. The view must be an Activity, since getActivity casts it. nativeTedAdmobDialog
 * shows the prepared dialog, and finishing from that dialog closes the activity.
 */
package com.jalsarel.mygirlfriend.ui.main

import android.app.Activity
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import gun0912.ted.tedadmobdialog.OnBackPressListener
import gun0912.ted.tedadmobdialog.TedAdmobDialog
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit

class MainPresenter(private val view: MainContract.View) : MainContract.Presenter {

    companion object {
        val TAG: String = MainPresenter::class.java.simpleName

        /**
         * Two seconds, that is 2000 ms.
         */
        val BACK_KEY_DURATION: Long = TimeUnit.SECONDS.toMillis(2)
    }

    /**
     * Null until setNativeBtn runs, so calling nativeTedAdmobDialog() before start does nothing
     * through the safe call.
     */
    private var nativeTedAdmobDialog: TedAdmobDialog? = null

    /**
     * Created on first access in addInterstitialView, so the activity must already exist by then.
     */
    private val interstitialAd by lazy {
        InterstitialAd(getActivity())
    }

    private val compositeDisposable: CompositeDisposable by lazy {
        CompositeDisposable()
    }

    private fun getActivity() = view as Activity

    override fun clearDisposable() {
        compositeDisposable.clear()
    }

    override fun start() {
        addInterstitialView()
        setNativeBtn()
    }

    private fun setNativeBtn() {
        // 2: native ad type
        nativeTedAdmobDialog = TedAdmobDialog.Builder(getActivity(), 2, "YOUR_NATIVE_AD_UNIT_ID")
                .setOnBackPressListener(object : OnBackPressListener {
                    override fun onAdShow() {
                        // Requests another ad each time the dialog is shown.
                        nativeTedAdmobDialog?.loadAd()
                    }

                    override fun onReviewClick() {
                    }

                    override fun onFinish() {
                        // Leaving through the dialog closes the host activity.
                        getActivity().finish()
                    }
                })
                .create()


        nativeTedAdmobDialog?.loadAd()
    }


    private fun addInterstitialView() {
        interstitialAd.adUnitId = "YOUR_INTERSTITIAL_AD_UNIT_ID"
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // Shows the interstitial as soon as it loads, with no user action needed.
                interstitialAd.show()
            }

            override fun onAdFailedToLoad(errorCode: Int) {

            }

            override fun onAdOpened() {
            }

            override fun onAdLeftApplication() {
            }

            override fun onAdClosed() {

            }
        }

        val adRequest: AdRequest = AdRequest.Builder().build()

        interstitialAd.loadAd(adRequest)
    }

    override fun nativeTedAdmobDialog() {
        nativeTedAdmobDialog?.show()
    }
}
