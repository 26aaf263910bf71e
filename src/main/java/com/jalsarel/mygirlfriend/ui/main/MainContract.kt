/*
 * Contract for the launcher: an empty view and a presenter with lifecycle and exit-dialog calls.
 */
package com.jalsarel.mygirlfriend.ui.main

interface MainContract {

    interface View

    interface Presenter {
        fun start()
        fun clearDisposable()
        fun nativeTedAdmobDialog()
    }
}
