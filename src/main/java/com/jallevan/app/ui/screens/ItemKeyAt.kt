/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.jallevan.app.ui.screens

class ItemKeyAt(
  private val itemKey: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = itemKey(items[index])
}
