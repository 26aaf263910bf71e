/*
 * Item of the game list; its name is the text the list shows.
 */
package com.jalsarel.mygirlfriend.model

class WorldCupItem(var name: String? = null)
