/*
 * Comment record; toMap keeps only uid, author and text, leaving out timestamp and starImagePath.
 */
package com.jalsarel.mygirlfriend.model

class Comment(var uid: String = "", var author: String? = null, var text: String? = null) {
    var timestamp: Long = 0
    var starImagePath: String? = null

    fun toMap(): HashMap<String, Any?> = hashMapOf("uid" to uid, "author" to author, "text" to text)
}
