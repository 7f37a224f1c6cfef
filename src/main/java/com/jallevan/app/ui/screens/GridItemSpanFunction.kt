/*
 * Wraps a per-item grid span lambda as an index-based function that looks up items[index] and
 * passes the scope through unchanged.
 */
package com.jallevan.app.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class GridItemSpanFunction(private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan, private val items: List<Any?>) : (LazyGridItemSpanScope, Int) -> GridItemSpan { override fun invoke(p1: LazyGridItemSpanScope, index: Int): GridItemSpan = span(p1, items[index]) }
