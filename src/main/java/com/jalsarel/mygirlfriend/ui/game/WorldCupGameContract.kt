/*
 * Contract between the game screen and its presenter: the view shows progress and the item list,
 * and the presenter loads items from a path and clears its disposables.
 */
package com.jalsarel.mygirlfriend.ui.game

import com.jalsarel.mygirlfriend.model.WorldCupItem

interface WorldCupGameContract {

    interface View {
        fun showProgressDialog()
        fun hideProgressDialog()
        fun setWorldCupItemList(worldCupItemList: List<WorldCupItem>)
    }

    interface Presenter {
        fun start()
        fun clearDisposable()
        fun worldCupItemList(whatTodayJsonPath: String)
    }
}
