/*
 * Binds recent-file entries to rows showing the name, a type description and a tinted chip, all
 * derived by FileTypes from name and MIME. The owner pushes lists through submit, which redraws
 * every row, and gets taps and long presses via the two callbacks.
 */
package org.draberio.ofis

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class RecentAdapter(
    val onClick: (RecentItem) -> Unit,
    val onLong: (RecentItem) -> Unit,
) : RecyclerView.Adapter<RecentAdapter.VH>() {
    private var items: List<RecentItem> = emptyList()

    class VH(
        val root: View,
        val name: TextView,
        val meta: TextView,
        val chip: TextView,
    ) : RecyclerView.ViewHolder(root)

    override fun getItemCount() = items.size

    /**
     * Null for an out-of-range index instead of throwing.
     */
    fun itemAt(i: Int): RecentItem? = items.getOrNull(i)

    fun submit(v: List<RecentItem>) {
        items = v
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_recent, parent, false)
        return VH(
            view,
            view.findViewById(R.id.name),
            view.findViewById(R.id.meta),
            view.findViewById(R.id.typeChip),
        )
    }

    override fun onBindViewHolder(
        holder: VH,
        position: Int,
    ) {
        val item = items[position]
        holder.name.text = item.name
        holder.meta.text = FileTypes.friendlyType(item.name, item.mime)
        holder.chip.text = FileTypes.chipLabel(item.name, item.mime)
        // Per-format tint on the type badge.
        val chipColor = holder.chip.context.getColor(FileTypes.chipColor(item.name, item.mime))
        // mutate keeps the tint from spreading to other chips sharing the drawable's state; a chip
        // without a background stays untinted.
        holder.chip.background?.mutate()?.let { bg ->
            bg.setTint(chipColor)
            holder.chip.background = bg
        }
        holder.root.setOnClickListener { onClick(item) }
        holder.root.setOnLongClickListener {
            onLong(item)
            // Consumes the long press so no click follows it.
            true
        }
    }
}
