/*
 * A composable index callback that draws the payment at that index with PaymentRow.
 */
package com.jallevan.app.ui.screens

import androidx.compose.runtime.Composable
import com.jallevan.app.data.Payment

class PaymentItemContent(
  private val items: List<Payment>,
) {
  @Composable
  operator fun invoke(index: Int) = PaymentRow(items[index])
}
