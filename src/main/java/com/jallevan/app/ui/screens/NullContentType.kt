package com.jallevan.app.ui.screens

// Default content type for list items: none.
object NullContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Void? = null
}
