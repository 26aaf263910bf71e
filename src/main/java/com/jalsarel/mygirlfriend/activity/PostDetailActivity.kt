/*
 * Shows a single post's comments from the Realtime Database path post-comments/<post key> and lets
 * the signed-in user add one. onCreate validates the key and sets up the list, and onStart builds
 * a CommentAdapter whose listener fills the list as database events arrive. onStop detaches that
 * listener, so each start reloads from an empty adapter. A bottom swipe asks the adapter for the
 * next older page. Posting reads the author's user record once, then writes the comment under a
 * new pushed key with a server timestamp.
 */
package com.jalsarel.mygirlfriend.activity

import android.content.Context
import android.os.Bundle
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import com.facebook.ads.AdView
import com.google.android.gms.ads.AdRequest
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import com.mikhaellopez.circularimageview.CircularImageView
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection
import com.jalsarel.mygirlfriend.BaseActivity
import com.jalsarel.mygirlfriend.R
import com.jalsarel.mygirlfriend.ext.loadUrl
import com.jalsarel.mygirlfriend.model.Comment
import com.jalsarel.mygirlfriend.model.User
import com.jalsarel.mygirlfriend.util.TimerUtil
import kotlinx.android.synthetic.main.activity_post_detail.*

class PostDetailActivity : BaseActivity(), View.OnClickListener {
    // EXTRA_POST_KEY is the intent extra onCreate requires; REQUIRED is the error text shown when
    // the comment field is empty.
    companion object {
        val TAG = PostDetailActivity::class.java.simpleName
        val EXTRA_POST_KEY = "post_key"
        val REQUIRED = "Required"
    }

    // Set once in onCreate to post-comments/<post key>; the adapter and postComment both use it,
    // so it must exist before onStart.
    private var mCommentsReference : DatabaseReference? = null
    private var mAdapter: CommentAdapter? = null
    private var facebookBanner: AdView? = null
    private var mPostKey: String? = null
    private var mLinearLayoutManager : LinearLayoutManager?= null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_detail)
        initializeAds()

        // Only a pull from the bottom triggers refresh; with the reversed layout below, the bottom
        // holds the oldest loaded comments, so this pages backwards.
        swifeRefresh!!.setDirection(SwipyRefreshLayoutDirection.BOTTOM)
        swifeRefresh!!.setOnRefreshListener(object : SwipyRefreshLayout.OnRefreshListener {
            override fun onRefresh(direction: SwipyRefreshLayoutDirection) {
                Log.d("MainActivity", "Refresh triggered at " + (if (direction == SwipyRefreshLayoutDirection.TOP) "top" else "bottom"));
                // Loading is asynchronous, so the spinner is stopped at once rather than when the
                // page arrives; comments appear later through the adapter's listener.
                mAdapter!!.getCommentData()
                swifeRefresh!!.setRefreshing(false)
            }

        })

        mPostKey = intent.getStringExtra(EXTRA_POST_KEY)
        // A missing key throws, so the activity cannot run without a post to show.
        if (mPostKey == null) {
            throw IllegalArgumentException("Must pass EXTRA_POST_KEY")
        }

        mCommentsReference = FirebaseDatabase.getInstance().getReference().child("post-comments").child(mPostKey!!)

        recycler_comments!!.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recycler_comments!!.setItemAnimator(DefaultItemAnimator())

        button_post_comment!!.setOnClickListener(this)

        recycler_comments!!.setHasFixedSize(true)
        mLinearLayoutManager = LinearLayoutManager(this)
        // With reverseLayout, adapter position 0 (the oldest comment, since the query sorts by
        // ascending timestamp) sits at the bottom and the newest sits at the top.
        mLinearLayoutManager!!.reverseLayout = true
        mLinearLayoutManager!!.stackFromEnd = true
        recycler_comments!!.layoutManager = mLinearLayoutManager

        recycler_comments!!.itemAnimator = DefaultItemAnimator()
    }

    private fun initializeAds() {
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
        adView.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        if(facebookBanner != null ){
            facebookBanner!!.destroy()
        }
    }

    override fun onStart() {
        super.onStart()
        // A new adapter per start registers a fresh database listener and begins with empty lists;
        // onStop's cleanupListener is its counterpart.
        mAdapter = CommentAdapter(this@PostDetailActivity, mCommentsReference!!)
        recycler_comments!!.adapter = mAdapter
    }

    override fun onStop() {
        super.onStop()
        mAdapter!!.cleanupListener()
    }


    override fun onClick(v : View) {
        if(v.getId() == R.id.button_post_comment) {
            postComment()
        }
    }

    private fun postComment() {
        // Blank text sets an error on the field and nothing is written.
        if(TextUtils.isEmpty(field_comment_text!!.text.toString())) {
            field_comment_text!!.error = REQUIRED
            return
        }

        val uid : String = getUid()

        FirebaseDatabase.getInstance().getReference().child("users").child(uid).addListenerForSingleValueEvent(
            object : ValueEventListener {
                // The user lookup happens only so the comment can carry the author's username; if
                // no user record exists, authorName is null and the comment is still posted.
                override fun onDataChange(dataSnapshot : DataSnapshot) {
                    val user = dataSnapshot.getValue(User::class.java)
                    val authorName = user?.username
                    // The text is read when the user record arrives, not at the click, so it
                    // reflects the field at that moment.
                    val text = field_comment_text!!.text.toString()
                    val comment = Comment(uid, authorName, text)
                    val key = mCommentsReference!!.push().getKey()
                    val postValues = comment.toMap()
                    // The server fills in the timestamp, and the adapter's query orders comments
                    // by this field.
                    postValues.put("timestamp", ServerValue.TIMESTAMP)
                    val childUpdates = HashMap<String, Any>()
                    // Writing through updateChildren with the pushed key as the only entry stores
                    // the comment at post-comments/<post key>/<key>.
                    childUpdates.put(key!!, postValues)
                    mCommentsReference!!.updateChildren(childUpdates)
                    // The field is cleared only after the write has been issued, not after it is
                    // confirmed.
                    field_comment_text!!.setText(null)
                }

                override fun onCancelled(databaseError : DatabaseError){

                }
            }
        )
    }


    // Each view lookup runs on first access and is then cached for the holder's lifetime.
    class CommentViewHolder (itemView : View) : RecyclerView.ViewHolder(itemView){
        val authorView : TextView by lazy {itemView.findViewById(R.id.comment_author) as TextView}
        val bodyView : TextView by lazy {itemView.findViewById(R.id.comment_body) as TextView}
        val dateTextView : TextView by lazy {itemView.findViewById(R.id.dateTextView) as TextView}
        val authorPhotoView : CircularImageView by lazy {itemView.findViewById(R.id.comment_photo) as CircularImageView}
    }

    // Mirrors the post's comments into two parallel lists: mCommentIds and mComments share
    // indexes, so every insert or removal must touch both at the same position. The same listener
    // serves the initial timestamp-ordered window and every older page requested by
    // getCommentData.
    inner class CommentAdapter(val mContext: Context, private val mDatabaseReference: DatabaseReference) : RecyclerView.Adapter<CommentViewHolder>() {
        val mCommentIds = ArrayList<String>()
        val mComments = ArrayList<Comment>()
        /**
         * Page size: the first load takes the last 10 comments, and each older page asks for 10
         * plus the boundary key.
         */
        private val mCount = 10
        private var mChildEventListener : ChildEventListener? = null
        /**
         * Oldest key held when the latest page was requested; onChildAdded drops this key when the
         * page query reports it again.
         */
        var mLastKey = ""
        private val mUserReference :DatabaseReference
        /**
         * Once set by getCommentData it stays true for this adapter, so later adds are placed
         * after their previous sibling rather than appended.
         */
        var mIsPageMode = false

        private val childEventListener: ChildEventListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                Log.d(TAG, "onChildAdded:" + dataSnapshot.key)
                // Example: with keys k5..k14 loaded, getCommentData queries up to k5 and gets
                // k0..k5; k5 is already listed, so it is skipped here.
                if (mCommentIds.size > 0 && mLastKey == dataSnapshot.key) return

                val comment = dataSnapshot.getValue(Comment::class.java)
                Log.d(TAG, "comment : " + comment?.text)
                if (mIsPageMode) {
                    // previousChildName is null for the first child of a page, and indexOf(null)
                    // gives -1, so that child goes to index 0; each later child lands just after
                    // its predecessor, keeping ascending order at the front.
                    val index = mCommentIds.indexOf(previousChildName)
                    dataSnapshot.key?.let { mCommentIds.add(index + 1, it) }
                    mComments.add(index + 1, comment!!)
                } else {
                    dataSnapshot.key?.let { mCommentIds.add(it) }
                    mComments.add(comment!!)
                }
                notifyDataSetChanged()
            }
            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                Log.d(TAG, "onChildChanged:" + dataSnapshot.key)
                val newComment = dataSnapshot.getValue(Comment::class.java)
                val commentKey = dataSnapshot.key
                // Only comments already listed are replaced in place; an unknown key is just
                // logged.
                val commentIndex = mCommentIds.indexOf(commentKey)
                if (commentIndex > -1) {
                    mComments.set(commentIndex, newComment!!)
                    notifyItemChanged(commentIndex)
                } else {
                    Log.w(TAG, "onChildChanged:unknown_child:" + commentKey)
                }
            }
            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                Log.d(TAG, "onChildRemoved:" + dataSnapshot.key)
                val commentKey = dataSnapshot.key
                // A limited query also reports a comment that only left its window; such a comment
                // still exists and stays listed.
                mDatabaseReference.child(commentKey!!).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(stored: DataSnapshot) {
                        if (stored.exists()) return
                        // The index is looked up after the read returns, because the lists may
                        // have shifted while it was pending.
                        val commentIndex = mCommentIds.indexOf(commentKey)
                        if (commentIndex > -1) {
                            mCommentIds.removeAt(commentIndex)
                            mComments.removeAt(commentIndex)
                            notifyItemRemoved(commentIndex)
                        } else {
                            Log.w(TAG, "onChildRemoved:unknown_child:" + commentKey)
                        }
                    }
                    override fun onCancelled(databaseError: DatabaseError) {}
                })
            }
            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                Log.d(TAG, "onChildMoved:" + dataSnapshot.key)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.w(TAG, "postComments:onCancelled", databaseError.toException())
                // A cancelled listener, for example on denied access, shows a short toast and
                // leaves the current list as is.
                Toast.makeText(mContext, "Failed to load comments.",
                        Toast.LENGTH_SHORT).show()
            }
        }

        init {
            // Registers the listener on the newest mCount comments by timestamp as soon as the
            // adapter is built.
            mDatabaseReference
                    .orderByChild("timestamp")
                    .limitToLast(mCount)
                    .addChildEventListener(childEventListener)
            // Kept so cleanupListener can detach exactly this listener.
            mChildEventListener = childEventListener
            mUserReference = FirebaseDatabase.getInstance().getReference()
        }

        /**
         * Requests the page that ends at the oldest listed key, ordered by key; the extra one in
         * mCount+1 is that boundary key, filtered out in onChildAdded.
         */
        fun getCommentData(){
            // Nothing loaded yet, so there is no key to page back from
            if (mCommentIds.isEmpty()) return
            mIsPageMode = true
            mLastKey = mCommentIds[0]
            Log.d(TAG, "lastKey : " + mLastKey)
            // Keeps this location synced locally while the listener pages through it.
            mDatabaseReference.keepSynced(true)
            mDatabaseReference.orderByKey().endAt(mLastKey).limitToLast(mCount+1).addChildEventListener(childEventListener)
        }

        override fun onCreateViewHolder(parent : ViewGroup, viewType : Int) : PostDetailActivity.CommentViewHolder {
            val view  = LayoutInflater.from(mContext).inflate(R.layout.item_comment, parent, false)
            return CommentViewHolder(view)
        }

        override fun onBindViewHolder(holder : CommentViewHolder, position : Int) {
            val comment = mComments[position]
            holder.authorView.setText(comment.author)
            holder.dateTextView.setText(TimerUtil.getDateTimeString(comment.timestamp))
            holder.bodyView.setText(comment.text)
            // A cached starImagePath is used directly; otherwise the photo URL is fetched from the
            // author's user record.
            if(!TextUtils.isEmpty(comment.starImagePath)){
                holder.authorPhotoView.loadUrl(comment.starImagePath)
            }else{
                userphotoUrl(mContext, comment, holder)
            }
        }

        /**
         * Reads users/<uid> once; a found photo URL is stored on the comment so later binds of it
         * skip this lookup, and it is loaded into the row only if that row still shows the same
         * comment.
         */
        private fun userphotoUrl(context: Context,comment: Comment, holder:CommentViewHolder) {
            mUserReference.child("users").child(comment.uid)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val user = dataSnapshot.getValue(User::class.java)
                        if(user != null && !TextUtils.isEmpty(user.photoUrl)){
                            comment.starImagePath = user.photoUrl
                            // The row may have been rebound to another comment meanwhile.
                            if (mComments.getOrNull(holder.adapterPosition) == comment) holder.authorPhotoView.loadUrl(user.photoUrl)
                        }
                    }
                    override fun onCancelled(databaseError: DatabaseError) {}
                })
        }

        override fun getItemCount() : Int {
            return mComments.size
        }

        /**
         * Removes the stored listener from the comments reference; called from the activity's
         * onStop.
         */
        fun cleanupListener() {
            if (mChildEventListener != null) {
                mDatabaseReference.removeEventListener(mChildEventListener!!)
            }
        }

    }
}
