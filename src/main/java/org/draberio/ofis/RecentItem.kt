/*
 * Holds one recent-file entry, its uri string and open time.
 */
package org.draberio.ofis

data class RecentItem(
    val uri: String,
    val name: String,
    val mime: String,
    val at: Long,
)
