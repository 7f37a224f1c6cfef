package com.jallevan.app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * Each value is a top-level lambda that captures nothing, so every recomposition gets the same
 * instance and callers can skip unchanged content. Text comes from stringResource during
 * composition, so it follows the current locale.
 */
internal val `lambda-333111204`: @Composable LazyItemScope.() -> Unit = {
    androidx.compose.foundation.layout.Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp)
    ) {
        // Two cards 12.dp apart sit inside one list item.
        com.jallevan.app.ui.components.KSkeletonCard()
        com.jallevan.app.ui.components.KSkeletonCard()
    }
}

internal val `lambda-1539527972`: @Composable LazyItemScope.() -> Unit = {
    com.jallevan.app.ui.components.KSectionTitle(androidx.compose.ui.res.stringResource(com.jallevan.app.R.string.payments_title))
}

internal val `lambda--1985626305`: @Composable LazyItemScope.() -> Unit = {
    androidx.compose.material3.Text(
        androidx.compose.ui.res.stringResource(com.jallevan.app.R.string.no_payments),
        color = com.jallevan.app.ui.KColor.muted,
        style = androidx.compose.material3.MaterialTheme.typography.bodySmall,
    )
}

/**
 * Fixed 96.dp blank item: it draws nothing and only adds scroll space.
 */
internal val `lambda-1620909484`: @Composable LazyItemScope.() -> Unit = {
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(96.dp))
}

/**
 * The four close lambdas are separate but identical, so editing one leaves the others unchanged.
 */
internal val `lambda--651808064`: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(com.jallevan.app.R.string.close))
}

/**
 * No receiver, so this fits slots that take a plain () -> Unit.
 */
internal val `lambda-2100878407`: @Composable () -> Unit = {
    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(com.jallevan.app.R.string.choose_payment_method))
}

internal val `lambda-611696375`: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(com.jallevan.app.R.string.pay_now))
}

internal val `lambda-1260289145`: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(com.jallevan.app.R.string.close))
}

internal val `lambda-243540670`: @Composable () -> Unit = {
    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(com.jallevan.app.R.string.wallet_number_title))
}

internal val `lambda-553911829`: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(com.jallevan.app.R.string.check_payment_status))
}

internal val `lambda-573452951`: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(com.jallevan.app.R.string.close))
}

internal val `lambda-1026402017`: @Composable RowScope.() -> Unit = {
    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(com.jallevan.app.R.string.close))
}

internal val `lambda--583912216`: @Composable () -> Unit = {
    androidx.compose.material3.Text(androidx.compose.ui.res.stringResource(com.jallevan.app.R.string.checkout_failed))
}
