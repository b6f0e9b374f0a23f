/*
 * Draws a grid of string cells on a Canvas, with row and column headers that stay fixed while the
 * cells scroll beneath them. The grid is loaded through setGrid and grown by addRow, addColumn and
 * ensureFillsWidth, which keep every row the same length. Drag and fling gestures move the shared
 * offsetX/offsetY pair, clampScroll bounds it, and onDraw reads it to pick the visible rows and
 * columns. A tap maps back through the same offsets to a cell, and selectCell scrolls that cell
 * into view and reports it through onSelectionChanged.
 */
package org.draberio.ofis

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.OverScroller
import org.draberio.ofis.doc.colName

/**
 * Hafif bir elektronik çizelge görünümü — dış kütüphane yok. Canvas ile
 * bir ızgara çizer: satır/sütun başlıkları ve seçili hücre; yatay ve
 * dikey kaydırma ile fırlatma desteklenir.
 */
class SpreadsheetView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : View(context, attrs) {

    val rowCount: Int get() = data.size
    /**
     * Only the first row is read, which is enough because every row has the same length; an empty
     * grid gives 0.
     */
    val colCount: Int get() = data.firstOrNull()?.size ?: 0
    /**
     * notifySelection calls this from setGrid and selectCell; setSelectedValue changes a value
     * without calling it.
     */
    var onSelectionChanged: ((row: Int, col: Int, address: String, value: String) -> Unit)? = null

    /**
     * Row-major storage: data[row][col].
     */
    private val data = ArrayList<ArrayList<String>>()
    private val cellW = resources.getDimension(R.dimen.cell_width)
    private val cellH = resources.getDimension(R.dimen.cell_height)
    private val headW = resources.getDimension(R.dimen.row_header_width)
    private val headH = resources.getDimension(R.dimen.col_header_height)

    /**
     * Pixels of content scrolled past the headers, kept in 0..maxOffsetX()/maxOffsetY() by
     * clampScroll.
     */
    private var offsetX = 0f
    private var offsetY = 0f

    var selectedRow = 0
        private set
    var selectedCol = 0
        private set

    private val density = resources.displayMetrics.density

    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.grid_line); strokeWidth = 1f; style = Paint.Style.STROKE
    }
    private val headerLine = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.grid_line); strokeWidth = density; style = Paint.Style.STROKE
    }
    private val headerBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.header_bg); style = Paint.Style.FILL
    }
    private val headerSelBg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.header_selected); style = Paint.Style.FILL
    }
    private val white = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.page_white); style = Paint.Style.FILL
    }
    /**
     * Also used to inset the selection rectangle by half its width, so the whole stroke lands
     * inside the cell.
     */
    private val selStroke = 2f * density
    private val selPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.cell_selection); strokeWidth = selStroke; style = Paint.Style.STROKE
    }
    private val cellText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.page_text); textSize = 13f * resources.displayMetrics.scaledDensity
    }
    private val headerText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        color = context.getColor(R.color.header_text); textSize = 12f * resources.displayMetrics.scaledDensity
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    private val pad = 8f * density

    private val scroller = OverScroller(context)
    private val detector = GestureDetector(context, Gestures())
    /**
     * Reused for every rectangle in onDraw, so drawing allocates no RectF objects.
     */
    private val tmp = RectF()

    init {
        isFocusable = true
        isClickable = true
        isHorizontalScrollBarEnabled = true
        isVerticalScrollBarEnabled = true
        // Starts with a blank 30×16 grid; width is still 0 here, so ensureFillsWidth does nothing
        // yet.
        setGrid(emptyList())
    }

    /**
     * [rows]'u yerleştirir; [minRows]×[minCols]'a kadar boşlukla genişletir
     * (en fazla 200 satır, 40 sütun). [rows] dikdörtgen olmayabilir.
     */
    fun setGrid(rows: List<List<String>>, minRows: Int = 30, minCols: Int = 16) {
        data.clear()
        // Example: rows of widths 3 and 20 give 20 columns, rows narrower than 16 give 16, and a
        // 50-wide row gives 40, with its extra cells dropped.
        val cols = maxOf(minCols, rows.maxOfOrNull { it.size } ?: 0).coerceAtMost(40)
        val total = maxOf(minRows, rows.size).coerceAtMost(200)
        for (r in 0 until total) {
            // Missing rows and short rows are padded with empty strings, which makes the grid
            // rectangular.
            val src = rows.getOrElse(r) { emptyList() }
            data.add(ArrayList((0 until cols).map { c -> src.getOrElse(c) { "" } }))
        }
        selectedRow = 0
        selectedCol = 0
        offsetX = 0f
        offsetY = 0f
        // Before layout width is 0 and this is a no-op; onSizeChanged widens the grid once a size
        // is known.
        ensureFillsWidth(width)
        clampScroll()
        // Runs after the reset, so the listener sees cell (0,0) and its value.
        notifySelection()
        requestLayout()
        invalidate()
    }

    /**
     * Each row is copied with toList, so later edits to the result leave the grid unchanged.
     */
    fun collect(): List<List<String>> = data.map { it.toList() }

    /**
     * Seçili hücrenin değerini günceller ve yeniden çizer.
     * Seçim satır/sütun sınırları dışındaysa yazma yoksayılır.
     */
    fun setSelectedValue(value: String) {
        if (selectedRow in 0 until rowCount && selectedCol in 0 until colCount) {
            data[selectedRow][selectedCol] = value
            invalidate()
        }
    }

    fun addRow() {
        if (rowCount >= 200) return
        // The new row is sized to the current colCount, so all rows stay the same length.
        data.add(ArrayList((0 until colCount).map { "" }))
        invalidate()
    }

    fun addColumn() {
        if (colCount >= 40) return
        // Widens every row at once; the 40 limit matches the cap in setGrid.
        data.forEach { it.add("") }
        invalidate()
    }

    fun selectCell(row: Int, col: Int) {
        // Without this guard, coerceIn(0, -1) would throw on an empty grid.
        if (data.isEmpty()) return
        // Out-of-range input is pinned to the edge: row 500 in a 30-row grid selects row 29.
        selectedRow = row.coerceIn(0, rowCount - 1)
        selectedCol = col.coerceIn(0, colCount - 1)
        ensureCellVisible()
        notifySelection()
        invalidate()
    }

    /**
     * Row indices are 0-based and the label is 1-based, so row 0 shows as 1.
     */
    fun selectedAddress(): String = "${colName(selectedCol)}${selectedRow + 1}"

    fun selectedValue(): String = data.getOrNull(selectedRow)?.getOrNull(selectedCol).orEmpty()

    private fun notifySelection() {
        onSelectionChanged?.invoke(selectedRow, selectedCol, selectedAddress(), selectedValue())
    }

    /**
     * Example: headW 40 and 16 columns of 100 give 1640.
     */
    private fun contentWidth() = headW + colCount * cellW

    private fun contentHeight() = headH + rowCount * cellH

    /**
     * Zero when the content fits in the view, which turns off horizontal scrolling.
     */
    private fun maxOffsetX() = maxOf(0f, contentWidth() - width)

    private fun maxOffsetY() = maxOf(0f, contentHeight() - height)

    private fun clampScroll() {
        offsetX = offsetX.coerceIn(0f, maxOffsetX())
        offsetY = offsetY.coerceIn(0f, maxOffsetY())
    }

    /**
     * Seçili hücre başlıkların altında veya görünümün dışında kalıyorsa
     * onu görünüme (viewport) kaydırır.
     */
    private fun ensureCellVisible() {
        // Skipped before layout; onSizeChanged calls this again once a size is known.
        if (width <= 0 || height <= 0) return
        val left = headW + selectedCol * cellW
        val top = headH + selectedRow * cellH
        val right = left + cellW
        val bottom = top + cellH
        // The visible cell area starts after the header, so a cell hidden under the header counts
        // as off-screen.
        val viewLeft = headW + offsetX
        val viewTop = headH + offsetY
        val viewRight = width + offsetX
        val viewBottom = height + offsetY
        if (left < viewLeft) offsetX -= viewLeft - left
        // Example: headW 40, cellW 100, width 400, offsetX 0, column 4 spans 440..540, so offsetX
        // grows by 140 and the cell's right edge meets the view's edge.
        if (right > viewRight) offsetX += right - viewRight
        if (top < viewTop) offsetY -= viewTop - top
        if (bottom > viewBottom) offsetY += bottom - viewBottom
        clampScroll()
    }

    /**
     * İçerik görünüm genişliğini doldurana kadar (en fazla 40 sütun)
     * her satıra boş sütun ekler.
     */
    private fun ensureFillsWidth(minW: Int) {
        if (minW <= 0) return
        // Adds one column to every row per pass and stops at 40 columns even if the width is still
        // not filled.
        while (data.isNotEmpty() && contentWidth() < minW && colCount < 40) {
            data.forEach { it.add("") }
        }
    }

    /**
     * These ranges let the built-in scrollbars, shown by awakenScrollBars, match the custom
     * offsets.
     */
    override fun computeHorizontalScrollRange() = contentWidth().toInt()
    override fun computeHorizontalScrollOffset() = offsetX.toInt()
    override fun computeHorizontalScrollExtent() = width
    override fun computeVerticalScrollRange() = contentHeight().toInt()
    override fun computeVerticalScrollOffset() = offsetY.toInt()
    override fun computeVerticalScrollExtent() = height

    /**
     * postInvalidateOnAnimation causes this to run again on the next frame, so the fling keeps
     * moving until the scroller finishes.
     */
    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            offsetX = scroller.currX.toFloat()
            offsetY = scroller.currY.toFloat()
            clampScroll()
            awakenScrollBars()
            postInvalidateOnAnimation()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The grid is widened first, so the clamp and the visibility check use the new content
        // width.
        ensureFillsWidth(w)
        clampScroll()
        ensureCellVisible()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val vw = width.toFloat()
        val vh = height.toFloat()
        // The background is always painted, so an empty grid shows as a blank page.
        canvas.drawRect(0f, 0f, vw, vh, white)
        if (data.isEmpty()) return

        // Visible column range; the +1 covers a partly visible column. Example: offsetX 250, cellW
        // 100, vw 400, headW 40 give c0 = 2 and c1 = 7, capped at colCount - 1.
        val c0 = maxOf(0, (offsetX / cellW).toInt())
        val c1 = minOf(colCount - 1, ((offsetX + vw - headW) / cellW).toInt() + 1)
        val r0 = maxOf(0, (offsetY / cellH).toInt())
        val r1 = minOf(rowCount - 1, ((offsetY + vh - headH) / cellH).toInt() + 1)

        // Hücreler
        canvas.save()
        // Clipping to the area below and right of the headers stops scrolled cells from painting
        // over them.
        canvas.clipRect(headW, headH, vw, vh)
        for (r in r0..r1) {
            for (c in c0..c1) {
                val x = headW + c * cellW - offsetX
                val y = headH + r * cellH - offsetY
                tmp.set(x, y, x + cellW, y + cellH)
                canvas.drawRect(tmp, gridPaint)
                val v = data[r][c]
                if (v.isNotEmpty()) {
                    canvas.save()
                    canvas.clipRect(x + 2f, y + 2f, x + cellW - 2f, y + cellH - 2f)
                    // Adding 0.35 × textSize to the vertical middle places the baseline so the
                    // text looks about vertically centred.
                    val ty = y + cellH / 2f + cellText.textSize * 0.35f
                    // The text is cut with an ellipsis to the cell width minus padding on both
                    // sides; the inner clip catches any overflow.
                    canvas.drawText(TextUtils.ellipsize(v, cellText, cellW - pad * 2, TextUtils.TruncateAt.END).toString(), x + pad, ty, cellText)
                    canvas.restore()
                }
            }
        }
        // Seçim (metnin çizilmesinden sonra ki vurgunun altında kalmasın)
        val sx = headW + selectedCol * cellW - offsetX
        val sy = headH + selectedRow * cellH - offsetY
        // Drawn before the restore, so a selection scrolled under a header is clipped away.
        tmp.set(sx + selStroke / 2, sy + selStroke / 2, sx + cellW - selStroke / 2, sy + cellH - selStroke / 2)
        canvas.drawRect(tmp, selPaint)
        canvas.restore()

        // Üst sütun başlıkları (hücrelerin üzerinde, sol satır başlıklarının altında)
        canvas.save()
        // This strip starts at headW, so column headers slide under the corner as they scroll.
        canvas.clipRect(headW, 0f, vw, headH)
        canvas.drawRect(headW, 0f, vw, headH, headerBg)
        for (c in c0..c1) {
            val x = headW + c * cellW - offsetX
            tmp.set(x, 0f, x + cellW, headH)
            canvas.drawRect(tmp, if (c == selectedCol) headerSelBg else headerBg)
            canvas.drawRect(tmp, headerLine)
            // headerText is centre-aligned, so x is the column's midpoint.
            canvas.drawText(colName(c), x + cellW / 2f, headH / 2f + headerText.textSize / 3f, headerText)
        }
        canvas.restore()

        // Sol satır başlıkları
        canvas.save()
        canvas.clipRect(0f, headH, headW, vh)
        // The whole strip is filled, so it stays coloured below the last row.
        canvas.drawRect(0f, headH, headW, vh, headerBg)
        for (r in r0..r1) {
            val y = headH + r * cellH - offsetY
            tmp.set(0f, y, headW, y + cellH)
            canvas.drawRect(tmp, if (r == selectedRow) headerSelBg else headerBg)
            canvas.drawRect(tmp, headerLine)
            canvas.drawText((r + 1).toString(), headW / 2f, y + cellH / 2f + headerText.textSize / 3f, headerText)
        }
        canvas.restore()

        // Köşe
        tmp.set(0f, 0f, headW, headH)
        // Drawn last, so the corner covers both header strips where they overlap.
        canvas.drawRect(tmp, headerBg)
        canvas.drawRect(tmp, headerLine)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val handled = detector.onTouchEvent(event)
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            awakenScrollBars()
        }
        // super handles any event the gesture detector did not consume.
        return handled || super.onTouchEvent(event)
    }

    inner class Gestures : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // A touch stops a running fling, and returning true lets the detector receive the rest
            // of the gesture.
            if (!scroller.isFinished) scroller.abortAnimation()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            // The distances are the previous position minus the current one, so adding them moves
            // the content along with the finger.
            offsetX += distanceX
            offsetY += distanceY
            clampScroll()
            awakenScrollBars()
            invalidate()
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velX: Float, velY: Float): Boolean {
            // The velocity is negated because the offsets grow opposite to finger motion; the
            // bounds keep the fling within the clamp range.
            scroller.fling(offsetX.toInt(), offsetY.toInt(), -velX.toInt(), -velY.toInt(),
                0, maxOffsetX().toInt(), 0, maxOffsetY().toInt())
            postInvalidateOnAnimation()
            return true
        }

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            val x = e.x
            val y = e.y
            if (x < headW && y < headH) return true // köşe
            // A tap on the column header row keeps the current row and changes only the column,
            // and a tap on the row header column keeps the current column and changes only the
            // row.
            val c = if (x >= headW) ((offsetX + x - headW) / cellW).toInt() else selectedCol
            val r = if (y >= headH) ((offsetY + y - headH) / cellH).toInt() else selectedRow
            // Taps past the last row or column, where the content is smaller than the view, are
            // ignored.
            if (r in 0 until rowCount && c in 0 until colCount) {
                selectCell(r, c)
                performClick()
            }
            return true
        }
    }
}
