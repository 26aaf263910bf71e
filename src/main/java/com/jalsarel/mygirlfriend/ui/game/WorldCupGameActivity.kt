/*
 * Screen that lists the items found at a path given in its launch intent, leaving the loading to a
 * presenter built with this activity as its view. onCreate sets the layout, starts the presenter
 * and then asks it for the list, and onDestroy clears the presenter's disposables. The presenter
 * reaches the screen only through the three View methods, which show or hide a progress dialog and
 * fill the list. A missing path extra throws in onCreate because of the non-null assertion.
 */
package com.jalsarel.mygirlfriend.ui.game

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import com.jalsarel.mygirlfriend.R
import com.jalsarel.mygirlfriend.model.WorldCupItem

class WorldCupGameActivity : AppCompatActivity(), WorldCupGameContract.View {
    companion object {
        val EXTRA_JSON_PATH = "json_path"
    }

    private val presenter: WorldCupGameContract.Presenter by lazy { WorldCupGamePresenter(this) }
    private var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_world_cup_game)
        presenter.start()
        presenter.worldCupItemList(intent.getStringExtra(EXTRA_JSON_PATH)!!)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.clearDisposable()
    }

    override fun showProgressDialog() {
        // The dialog has no title or message; it is kept so that hideProgressDialog can dismiss
        // it.
        progressDialog = ProgressDialog.show(this, null, null)
    }

    override fun hideProgressDialog() {
        progressDialog?.dismiss()
    }

    override fun setWorldCupItemList(worldCupItemList: List<WorldCupItem>) {
        // Each call replaces the adapter, so the list shows only the names of the latest items, in
        // the order given.
        findViewById<ListView>(R.id.itemList).adapter =
            ArrayAdapter(this, android.R.layout.simple_list_item_1, worldCupItemList.map { it.name })
    }
}
