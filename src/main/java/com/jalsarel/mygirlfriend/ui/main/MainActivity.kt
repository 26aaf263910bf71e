/*
 * Launcher screen that sets no layout itself and hands its lifecycle to a presenter: start in
 * onCreate, clearDisposable in onDestroy. Back calls nativeTedAdmobDialog and skips the default
 * finish, so leaving depends on the presenter.
 */
package com.jalsarel.mygirlfriend.ui.main

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class MainActivity : AppCompatActivity(), MainContract.View {

    private val presenter: MainContract.Presenter by lazy { MainPresenter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter.start()
    }

    override fun onBackPressed() {
        presenter.nativeTedAdmobDialog()
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clearDisposable()
    }
}
