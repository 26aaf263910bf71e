/*
 * Process-wide list of untyped items, shared by any code that reads or fills it.
 */
package com.jalsarel.mygirlfriend.model

object GlobalData {
    val whatTodayInfoList: MutableList<Any> = mutableListOf()
}
