/*
 * Robolectric tests for the post detail screen, driven through the in-memory database. Each test
 * writes comments under a fresh post key and starts the screen with that key. It then reads the
 * adapter's comments after idling the main looper, so posted updates have landed. The tests check
 * that the screen shows the newest ten with the newest on top, and that it follows edits and
 * deletes only while started. They also check that pulling up adds older comments, that posting
 * stores the text under the user's current name, and which image each row asks Picasso for.
 */
package com.jalsarel.mygirlfriend.activity

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.jalsarel.mygirlfriend.R
import com.jalsarel.mygirlfriend.util.TimerUtil
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class PostDetailActivityTest {
    /**
     * The database is one tree for the whole process, and JUnit makes a new instance per test, so
     * a random key keeps each test's comments apart.
     */
    private val postKey = UUID.randomUUID().toString()
    private val root = FirebaseDatabase.getInstance().getReference()

    /**
     * A null value deletes the path; every registered listener is updated before this returns.
     */
    private fun put(path: String, value: Any?) = root.updateChildren(mapOf(path to value))

    /**
     * Keys are zero-padded so they sort in id order (c05 before c10, where c5 would sort after
     * c10); id 7 gives key c07 with time 7, uid u7, author a7 and text t7.
     */
    private fun comment(id: Int, time: Long = id.toLong(), uid: String = "u$id") = put("post-comments/$postKey/c${"%02d".format(id)}",
        mapOf("uid" to uid, "author" to "a$id", "text" to "t$id", "timestamp" to time))

    private fun start(): ActivityController<PostDetailActivity> = Robolectric.buildActivity(PostDetailActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), PostDetailActivity::class.java).putExtra(PostDetailActivity.EXTRA_POST_KEY, postKey)).setup()

    private fun ActivityController<PostDetailActivity>.shown(): List<String?> {
        shadowOf(Looper.getMainLooper()).idle()
        return (get().findViewById<RecyclerView>(R.id.recycler_comments).adapter as PostDetailActivity.CommentAdapter).mComments.map { it.text }
    }

    /**
     * The refresh listener is read from the private mListener field by reflection and called
     * directly with BOTTOM, the direction of a pull up.
     */
    private fun ActivityController<PostDetailActivity>.pullUp() {
        val layout = get().findViewById<SwipyRefreshLayout>(R.id.swifeRefresh)
        val listener = SwipyRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(layout) as SwipyRefreshLayout.OnRefreshListener).onRefresh(SwipyRefreshLayoutDirection.BOTTOM)
    }

    /**
     * Returns whatever the callback stored before the call returned, or null when nothing is
     * stored under the post.
     */
    private fun stored(): Map<String, Any?>? {
        var value: Map<String, Any?>? = null
        root.child("post-comments/$postKey").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                @Suppress("UNCHECKED_CAST")
                value = dataSnapshot.getValue(Map::class.java) as Map<String, Any?>?
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
        return value
    }

    @Test
    fun showsNewestTenByTimestampNewestOnTopAndRefusesWithoutKey() {
        // Timestamps run from 100,000,000 for id 0 down to 89,000,000 for id 11, so ids 0 to 9 are
        // the newest ten and 10 and 11 are left out.
        for (i in 0..11) comment(i, time = 1_000_000L * (100 - i))
        val screen = start()
        // The adapter holds them oldest first (t9 down to t0), yet the check below finds t0 in the
        // highest row, so the list is drawn reversed.
        assertEquals((9 downTo 0).map { "t$it" }, screen.shown())
        val recycler = screen.get().findViewById<RecyclerView>(R.id.recycler_comments)
        // The child with the smallest top is the row drawn highest on screen.
        val top = (0 until recycler.childCount).map { recycler.getChildAt(it) }.minByOrNull { it.top }!!
        fun text(id: Int) = top.findViewById<TextView>(id).text.toString()
        // 100,000,000 is comment 0's timestamp, so its row must show that time formatted by
        // TimerUtil.
        assertEquals(listOf("a0", "t0", TimerUtil.getDateTimeString(100_000_000L)),
            listOf(text(R.id.comment_author), text(R.id.comment_body), text(R.id.dateTextView)))
        assertEquals(View.VISIBLE, screen.get().findViewById<View>(R.id.adView).visibility)

        // Without the post key extra, create must throw IllegalArgumentException.
        val refused = runCatching { Robolectric.buildActivity(PostDetailActivity::class.java).create() }.exceptionOrNull()
        assertTrue(refused is IllegalArgumentException)
    }

    @Test
    fun showsChangesWhileVisibleOnly() {
        comment(1)
        val screen = start()
        // Written after start, so it must arrive through the live listener.
        comment(2)
        assertEquals(listOf("t1", "t2"), screen.shown())
        // A nested path edits just the text of the first comment.
        put("post-comments/$postKey/c01/text", "edited")
        put("post-comments/$postKey/c02", null)
        assertEquals(listOf("edited"), screen.shown())
        // Once stopped, the screen no longer hears writes, so comment 3 never shows.
        screen.pause().stop()
        comment(3)
        assertEquals(listOf("edited"), screen.shown())
    }

    @Test
    fun pullingUpAddsTheTenOlderOnesOnceKeepsOnesPushedOutOfTheNewestTenAndDoesNothingWhenEmpty() {
        val empty = start()
        // Pulling up with no comments must leave the list empty and not throw.
        empty.pullUp()
        assertEquals(emptyList<String>(), empty.shown())

        // Timestamps equal ids, so the screen opens with 15 to 24; one pull up adds 5 to 14.
        for (i in 0..24) comment(i)
        val screen = start()
        screen.pullUp()
        assertEquals((5..24).map { "t$it" }, screen.shown())
        // Comment 25 pushes c15 out of the newest ten, and the edit to c15 must still reach its
        // row, giving 5 to 25.
        comment(25)
        put("post-comments/$postKey/c15/text", "pushed out of the newest ten, still on the page")
        assertEquals((5..25).map { if (it == 15) "pushed out of the newest ten, still on the page" else "t$it" }, screen.shown())
    }

    @Test
    fun postsTheTextUnderTheUsersNameAndRequiresText() {
        // The auth used here has one user for the whole run, so this uid is the one the screen
        // posts under.
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        val screen = start()
        val field = screen.get().findViewById<EditText>(R.id.field_comment_text)
        val button = screen.get().findViewById<View>(R.id.button_post_comment)
        // Posting with an empty field must set the REQUIRED error and store nothing.
        button.performClick()
        assertEquals(PostDetailActivity.REQUIRED, field.error)
        assertNull(stored())

        // Deleting the user record makes the first post's author null; setting the username before
        // the second shows that the name is read at each post.
        put("users/$uid", null)
        field.setText("first")
        button.performClick()
        put("users/$uid/username", "kim")
        field.setText("second")
        button.performClick()

        assertEquals("", field.text.toString())
        // Values come back in key order, which is posting order, so first precedes second.
        val posted = stored()!!.values.map { it as Map<*, *> }
        assertEquals(listOf(null to "first", "kim" to "second"), posted.map { it["author"] to it["text"] })
        // Gson reads the stored numbers as Double, and a timestamp above zero shows the time was
        // filled in.
        assertTrue(posted.all { it["uid"] == uid && (it["timestamp"] as Double) > 0 })
        assertEquals(listOf("first", "second"), screen.shown())
    }

    @Test
    fun rowsLoadTheStarImageElseTheUsersPhoto() {
        // Picasso's singleton can be set only once per process, so the recording handler and its
        // list live in the companion and are installed on the first run only.
        if (requested == null) {
            requested = CopyOnWriteArrayList()
            Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).addRequestHandler(object : RequestHandler() {
                // The handler claims every request and returns no result, so nothing loads and
                // each URI is only recorded.
                override fun canHandleRequest(data: Request) = true

                override fun load(request: Request, networkPolicy: Int): Result? = null.also { requested!!.add(request.uri.toString()) }
            }).build())
        }
        // Comment 1 has no star image but its user has a photo; comment 2 has a star image and its
        // user has none.
        comment(1, uid = "photo-user")
        put("post-comments/$postKey/c02", mapOf("uid" to "u2", "text" to "t2", "starImagePath" to "http://star/2"))
        put("users/photo-user/photoUrl", "http://user/1")
        start().shown()
        // Picasso loads off the main thread, so this polls for up to about five seconds (101 waits
        // of 50 ms) until two requests arrive.
        for (i in 0..100) if (requested!!.size < 2) Thread.sleep(50)
        // Compared as a set, since the background loads finish in no fixed order.
        assertEquals(setOf("http://star/2", "http://user/1"), requested!!.toSet())
    }

    private companion object {
        var requested: MutableList<String>? = null
    }
}
