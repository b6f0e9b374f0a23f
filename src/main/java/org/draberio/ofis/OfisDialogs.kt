package org.draberio.ofis

import android.content.Context

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * TR: Ortak iletişim kutusu desenleri: seçim listesi, "yapayım mı?" sorusu, onaylı eylem.
 * EN: Shared dialog patterns: a pick list, the "should I do X?" question, a confirmed action.
 */
object OfisDialogs {

    /**
     * Every dialog here shares this themed overlay.
     */
    private fun builder(context: Context): MaterialAlertDialogBuilder =
        MaterialAlertDialogBuilder(context, R.style.ThemeOverlay_DrabeRioOfis_Dialog)

    /** TR: Üzerine bas-seç listesi. EN: Tap-to-choose list. */
    fun choices(ctx: Context, titleRes: Int, items: Array<CharSequence>, onPick: (Int) -> Unit) {
        // onPick receives the index into items. Closing the list or tapping "kapat" calls nothing.
        builder(ctx)
            .setTitle(titleRes)
            .setItems(items) { _, i -> onPick(i) }
            .setNegativeButton(R.string.kapat, null)
            .show()
    }

    /** TR: Onaylı eylem. EN: Confirmed action. */
    fun confirm(
        ctx: Context,
        title: CharSequence,
        messageRes: Int,
        positiveRes: Int,
        onOk: () -> Unit,
    ) {
        // onOk runs only on the positive button. The negative button and back-dismiss do nothing.
        builder(ctx)
            .setTitle(title)
            .setMessage(messageRes)
            .setPositiveButton(positiveRes) { _, _ -> onOk() }
            .setNegativeButton(R.string.kapat, null)
            .show()
    }

    /** TR: "X yapayım mı?" sorusu. EN: The "should I do X?" question. */
    fun offer(
        ctx: Context,
        titleRes: Int,
        message: CharSequence,
        positiveRes: Int,
        onOk: () -> Unit,
    ) {
        // Same as confirm, but the negative button uses the platform cancel label instead of
        // "kapat".
        builder(ctx)
            .setTitle(titleRes)
            .setMessage(message)
            .setPositiveButton(positiveRes) { _, _ -> onOk() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
