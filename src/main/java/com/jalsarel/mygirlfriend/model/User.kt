/*
 * User record with username and photo URL, both null by default.
 */
package com.jalsarel.mygirlfriend.model

class User(var username: String? = null, var photoUrl: String? = null)
