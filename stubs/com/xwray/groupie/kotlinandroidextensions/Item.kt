// Stand-in for groupie's kotlin-android-extensions module: a view holder that is a LayoutContainer,
// and the item base class that creates it.
package com.xwray.groupie.kotlinandroidextensions

import android.view.View
import kotlinx.android.extensions.LayoutContainer

class GroupieViewHolder(override val containerView: View) :
    com.xwray.groupie.GroupieViewHolder(containerView), LayoutContainer

abstract class Item(id: Long) : com.xwray.groupie.Item<GroupieViewHolder>(id) {
    override fun createViewHolder(itemView: View) = GroupieViewHolder(itemView)
}
