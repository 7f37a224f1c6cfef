/*
 * Maps a lazy-list index to the content type of the item there.
 */
package com.jallevan.app.ui.screens

class ScheduleItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any?  {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
