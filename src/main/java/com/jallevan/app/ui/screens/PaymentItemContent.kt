package com.jallevan.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.jallevan.app.data.Payment

class PaymentItemContent(
  private val items: List<Payment>,
) {
  /**
   * Renders the payment at index; an index outside items throws.
   */
  @Composable
  operator fun invoke(scope: LazyItemScope, index: Int) = PaymentRow(items[index])
}
