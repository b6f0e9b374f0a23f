/*
 * Shows already-rendered page bitmaps in a RecyclerView, one ImageView row per page, reading them
 * from the list passed in at construction.
 */
package org.draberio.ofis

import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView

class PdfAdapter(val pages: List<Bitmap>) :
    RecyclerView.Adapter<PdfAdapter.VH>() {
    class VH(val img: ImageView) : RecyclerView.ViewHolder(img)

    override fun getItemCount() = pages.size

    /**
     * The root of item_pdf_page must be an ImageView, or this cast throws.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): VH =
        VH(
            LayoutInflater.from(
                parent.context,
            ).inflate(R.layout.item_pdf_page, parent, false) as ImageView,
        )

    override fun onBindViewHolder(
        holder: VH,
        position: Int,
    ) {
        holder.img.setImageBitmap(pages[position])
    }
}
