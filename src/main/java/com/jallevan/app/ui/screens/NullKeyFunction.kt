/*
 * Key lambda that returns null for any item it receives.
 */
package com.jallevan.app.ui.screens

object NullKeyFunction : (Any?) -> Nothing? { override fun invoke(p1: Any?): Nothing? = null }
