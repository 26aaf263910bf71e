/*
 * Robolectric tests for three screens. The terms page loads its two pages and closes on OK. The
 * game screen lists the names stored under the path in its intent and shows a banner. The launcher
 * opens an exit dialog on back, and that dialog's positive button finishes the screen. Data is
 * written to the shared in-memory database before each screen is built, because setup runs the
 * whole create-to-resume lifecycle.
 */
package com.jalsarel.mygirlfriend

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ListView
import com.google.firebase.database.FirebaseDatabase
import com.jalsarel.mygirlfriend.termsof.TermsOfUseActivity
import com.jalsarel.mygirlfriend.ui.game.WorldCupGameActivity
import com.jalsarel.mygirlfriend.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun termsLoadBothPagesInsideWithJavaScriptAndOkCloses() {
        val activity = Robolectric.buildActivity(TermsOfUseActivity::class.java, Intent(app, TermsOfUseActivity::class.java)).setup().get()
        val pages = listOf(R.id.webView, R.id.webView2).map { activity.findViewById<WebView>(it) }
        // Each WebView must have loaded its own page: the first the privacy page, the second the
        // clause page.
        assertEquals(listOf("woo_privacy.jsp", "woo_clause.jsp").map { "http://whattoday.example/WhatToDayServer/$it" },
            pages.map { shadowOf(it).lastLoadedUrl })
        // A plain WebViewClient keeps navigation inside the WebView; both views must also have
        // JavaScript on.
        assertTrue(pages.all { it.settings.javaScriptEnabled && it.webViewClient.javaClass == android.webkit.WebViewClient::class.java })
        activity.findViewById<View>(R.id.okButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun worldCupShowsTheItemsAtItsPathWithABannerAndNoneForAMissingPath() {
        // Key 2 is written before key 1, so reading first then second shows the list does not
        // follow write order.
        FirebaseDatabase.getInstance().getReference().updateChildren(
            mapOf("worldcup/cup/2" to mapOf("name" to "second"), "worldcup/cup/1" to mapOf("name" to "first")))
        fun start(path: String) = Robolectric.buildActivity(WorldCupGameActivity::class.java,
            Intent(app, WorldCupGameActivity::class.java).putExtra(WorldCupGameActivity.EXTRA_JSON_PATH, path)).setup().get()
        fun names(activity: WorldCupGameActivity) = activity.findViewById<ListView>(R.id.itemList).adapter.let { adapter ->
            (0 until adapter.count).map { adapter.getItem(it) }
        }
        val cup = start("cup")
        assertEquals(listOf("first", "second"), names(cup))
        assertEquals(View.VISIBLE, cup.findViewById<View>(R.id.adView).visibility)
        // A path with nothing stored under it gives an empty list, not a failure.
        assertEquals(emptyList<Any>(), names(start("missing")))
    }

    @Test
    fun launcherShowsTheExitDialogOnBackAndItsExitFinishes() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The manifest's launcher entry must be MainActivity.
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        activity.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog passes button clicks to its listener through a message on the main looper, so
        // the looper is idled before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}
