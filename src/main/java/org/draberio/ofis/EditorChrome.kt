/*
 * Shows or hides an editor screen's info strip, remembering each dismissal under its own key in
 * one shared preferences file, so a closed strip stays hidden on later visits.
 */
package org.draberio.ofis

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView

/** Düzenleyici bantlarının ortak “bilgi / uyarı” blokları (ayarlar paylaşımı). */
object EditorChrome {

    const val PREFS = "draberio_ofis_ui"
    const val KEY_YAZI_INFO = "yazi_info_dismissed"
    const val KEY_TABLO_INFO = "tablo_info_dismissed"
    const val KEY_SUNUM_INFO = "sunum_info_dismissed"

    /**
     * Returns quietly when the layout has no strip; otherwise infoStripText and infoStripClose
     * must exist in the same layout.
     */
    fun bindInfoStrip(activity: Activity, stringRes: Int, prefKey: String) {
        val strip = activity.findViewById<View>(R.id.infoStrip) ?: return
        val sp = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A key never set reads as false, so the strip shows until first closed.
        if (sp.getBoolean(prefKey, false)) {
            strip.visibility = View.GONE
            return
        }
        activity.findViewById<TextView>(R.id.infoStripText).setText(stringRes)
        activity.findViewById<View>(R.id.infoStripClose).setOnClickListener {
            // apply() saves in the background; hiding the strip does not wait for it.
            sp.edit().putBoolean(prefKey, true).apply()
            strip.visibility = View.GONE
        }
    }
}
