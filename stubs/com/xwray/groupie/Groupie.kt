// Stand-in for the groupie library, which no registry serves: a RecyclerView adapter over sections
// of items, with the members that this app calls.
package com.xwray.groupie

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

interface Group {
    val itemCount: Int
    fun getItem(position: Int): Item<*>
}

open class GroupieViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

abstract class Item<VH : GroupieViewHolder>(val id: Long) : Group {
    abstract fun getLayout(): Int
    abstract fun bind(viewHolder: VH, position: Int)
    abstract fun createViewHolder(itemView: View): VH
    override val itemCount get() = 1
    override fun getItem(position: Int) = this
}

fun interface OnItemClickListener {
    fun onItemClick(item: Item<*>, view: View)
}

fun interface OnItemLongClickListener {
    fun onItemLongClick(item: Item<*>, view: View): Boolean
}

class Section : Group {
    private val children = mutableListOf<Group>()
    internal var onChanged: (() -> Unit)? = null

    /**
     * Any update here redraws the whole list through notifyDataSetChanged, whereas groupie's
     * Section diffs old and new children and notifies only the changes.
     */
    fun update(groups: Collection<Group>) {
        children.clear()
        children.addAll(groups)
        onChanged?.invoke()
    }

    override val itemCount get() = children.sumOf { it.itemCount }

    override fun getItem(position: Int): Item<*> {
        var index = position
        for (child in children) {
            if (index < child.itemCount) return child.getItem(index)
            index -= child.itemCount
        }
        throw IndexOutOfBoundsException("$position")
    }
}

class GroupAdapter<VH : GroupieViewHolder> : RecyclerView.Adapter<VH>() {
    private val groups = mutableListOf<Group>()
    private var onItemClickListener: OnItemClickListener? = null
    private var onItemLongClickListener: OnItemLongClickListener? = null

    /**
     * Adding a group also redraws the whole list here, where groupie notifies just the inserted
     * range.
     */
    fun add(group: Group) {
        groups.add(group)
        (group as? Section)?.onChanged = { notifyDataSetChanged() }
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) { onItemClickListener = listener }
    fun setOnItemLongClickListener(listener: OnItemLongClickListener?) { onItemLongClickListener = listener }

    fun getItem(position: Int): Item<*> {
        var index = position
        for (group in groups) {
            if (index < group.itemCount) return group.getItem(index)
            index -= group.itemCount
        }
        throw IndexOutOfBoundsException("$position")
    }

    override fun getItemCount() = groups.sumOf { it.itemCount }
    override fun getItemId(position: Int) = getItem(position).id
    override fun getItemViewType(position: Int) = getItem(position).getLayout()

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val item = (0 until itemCount).map { getItem(it) }.first { it.getLayout() == viewType }
        return item.createViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) as VH
    }

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = getItem(position) as Item<VH>
        item.bind(holder, position)
        holder.itemView.setOnClickListener { onItemClickListener?.onItemClick(item, it) }
        holder.itemView.setOnLongClickListener { onItemLongClickListener?.onItemLongClick(item, it) ?: false }
    }
}
