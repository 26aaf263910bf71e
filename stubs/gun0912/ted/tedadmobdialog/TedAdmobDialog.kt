// Stand-in for TedAdmobDialog, an exit dialog with a native ad, which no registry serves: the ad
// is not rebuilt, so it is a plain dialog with the exit and review buttons.
package gun0912.ted.tedadmobdialog

import android.app.Activity
import android.app.AlertDialog

interface OnBackPressListener {
    fun onReviewClick()
    fun onFinish()
    fun onAdShow()
}

class TedAdmobDialog private constructor(private val activity: Activity, private val listener: OnBackPressListener?) {
    fun loadAd() {}

    fun show() {
        AlertDialog.Builder(activity)
            .setPositiveButton("Exit") { _, _ -> listener?.onFinish() }
            .setNeutralButton("Review") { _, _ -> listener?.onReviewClick() }
            .show()
        listener?.onAdShow()
    }

    class Builder(private val activity: Activity, adType: Int, unitId: String) {
        private var listener: OnBackPressListener? = null

        fun setOnBackPressListener(listener: OnBackPressListener) = apply { this.listener = listener }

        fun create() = TedAdmobDialog(activity, listener)
    }
}
