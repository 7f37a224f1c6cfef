/*
 * Provides the shared Jetpack Compose widgets that screens are built from: cards, buttons, a text
 * field, status markers, a switch, a segmented picker, placeholder states, bars and rows. Colors,
 * shapes and spacing come from the KColor, KShape and KSpace tokens. None of the composables share
 * state. Each one holds only its own remembered interaction source or animated values, and these
 * animate toward targets worked out from its parameters on every recomposition. The three public
 * full-width buttons all go through one private base that handles press scaling, the disabled look
 * and the loading spinner. Larger pieces are built from smaller ones here: the status pill draws
 * the status dot, the error state draws an outline button, and the list skeleton stacks skeleton
 * cards made from KCard and KSkeleton.
 */
package com.jallevan.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import com.jallevan.app.R
import com.jallevan.app.ui.KColor
import com.jallevan.app.ui.KIcons
import com.jallevan.app.ui.KShape
import com.jallevan.app.ui.KSpace
import com.jallevan.app.ui.NumStyle

/**
 * Reusable building blocks shared by the app's screens, styled from the
 * KSpace/KShape/KColor tokens.
 */

// ── Surfaces ───────────────────────────────────────────────────────────────

@Composable
fun KCard(modifier: Modifier = Modifier, onClick: (() -> Unit)? = null,
          tonal: Boolean = false, padding: Dp = KSpace.lg,
          content: @Composable () -> Unit) {
    // The clip comes before clickable so the ripple and touch area stay inside the card's rounded
    // shape. With no onClick, the caller's modifier is passed through unchanged and the card
    // cannot be clicked.
    val m = if (onClick != null)
        modifier.clip(KShape.card).clickable(onClick = onClick)
    else modifier
    // A tonal card is a flat P50 fill with no shadow and no border. The default card uses the
    // Surface color, a 1dp shadow and a 1dp border whose Border color has its alpha set to 0.6.
    Surface(
        modifier = m,
        shape = KShape.card,
        color = if (tonal) KColor.P50 else KColor.Surface,
        tonalElevation = 0.dp,
        shadowElevation = if (tonal) 0.dp else 1.dp,
        border = if (tonal) null else androidx.compose.foundation.BorderStroke(1.dp, KColor.Border.copy(alpha = 0.6f))
    ) { Box(modifier = Modifier.padding(padding)) { content() } }
}

/**
 * Draws a circle of the given size, filled with background (which defaults to bg), and centers the
 * icon at iconSize. The icon has a null content description, so accessibility services treat it as
 * decorative.
 */
@Composable
fun KIconBadge(icon: ImageVector, modifier: Modifier = Modifier,
               tint: Color = KColor.P600, bg: Color = KColor.P100, background: Color = bg,
               size: Dp = 40.dp, iconSize: Dp = 22.dp) {
    Box(modifier = modifier.size(size).clip(CircleShape).background(background), contentAlignment = Alignment.Center) {
        Icon(icon, null, modifier = Modifier.size(iconSize), tint = tint)
    }
}

// ── Buttons ────────────────────────────────────────────────────────────────

@Composable
fun KPrimaryButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    enabled: Boolean = true, loading: Boolean = false, icon: ImageVector? = null,
) = KButtonBase(text, onClick, modifier.fillMaxWidth(),
    container = KColor.P600, content = Color.White, border = null,
    enabled = enabled, loading = loading, icon = icon)

/**
 * Uses the same base as the primary button, but with a transparent fill, a 1dp Border outline and
 * Ink text. Every public button adds fillMaxWidth after the caller's modifier, so a width fraction
 * from the caller still wins. For example, KErrorState passes fillMaxWidth(0.7f), which fixes the
 * width at 70%, and the later fillMaxWidth then fills only that 70%.
 */
@Composable
fun KOutlineButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    enabled: Boolean = true, loading: Boolean = false, icon: ImageVector? = null,
) = KButtonBase(text, onClick, modifier.fillMaxWidth(),
    container = Color.Transparent, content = KColor.Ink,
    border = androidx.compose.foundation.BorderStroke(1.dp, KColor.Border),
    enabled = enabled, loading = loading, icon = icon)

/**
 * Soft danger fill with Danger text. It has no icon parameter and always passes null to the base.
 */
@Composable
fun KDangerButton(
    text: String, onClick: () -> Unit, modifier: Modifier = Modifier,
    enabled: Boolean = true, loading: Boolean = false,
) = KButtonBase(text, onClick, modifier.fillMaxWidth(),
    container = KColor.DangerSoft, content = KColor.Danger, border = null,
    enabled = enabled, loading = loading, icon = null)

@Composable
fun KTextButton(text: String, modifier: Modifier = Modifier,
                color: Color = KColor.P600, onClick: () -> Unit) {
    // Padding comes after clickable, so the 12dp by 8dp inset counts as part of the tap area. The
    // clip to KShape.sm keeps the ripple inside the small rounded shape.
    Text(text, color = color, style = MaterialTheme.typography.labelLarge,
        modifier = modifier.clip(KShape.sm).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp))
}

/**
 * A fixed 44dp circular button. contentDescription is passed to the icon, and leaving it null
 * makes the icon decorative.
 */
@Composable
fun KIconButton(
    icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier,
    tint: Color = KColor.Ink, bg: Color = KColor.Surface,
    contentDescription: String? = null, badge: Boolean = false,
) {
    Surface(onClick = onClick, modifier = modifier.size(44.dp),
        shape = CircleShape, color = bg, shadowElevation = 0.5.dp,
        border = androidx.compose.foundation.BorderStroke(1.dp, KColor.Border.copy(alpha = 0.5f))) {
        Box(contentAlignment = Alignment.Center) {
            Icon(icon, contentDescription, modifier = Modifier.size(22.dp), tint = tint)
            // When badge is true, a 7dp Danger dot is drawn in the top-end corner, inset 9dp from
            // both edges of the 44dp circle, so it sits near the icon's corner and not on the
            // outline.
            if (badge) Box(Modifier.align(Alignment.TopEnd).padding(9.dp).size(7.dp).clip(CircleShape).background(KColor.Danger))
        }
    }
}

/**
 * Shared by the three public buttons. It fixes the height at 54dp, accepts clicks only when
 * enabled and not loading, and shows a spinner in place of the label while loading.
 */
@Composable
private fun KButtonBase(
    text: String, onClick: () -> Unit, modifier: Modifier,
    container: Color, content: Color,
    border: androidx.compose.foundation.BorderStroke?,
    enabled: Boolean, loading: Boolean, icon: ImageVector?,
) {
    // The same interaction source is passed to the Surface below, so the pressed flag here follows
    // that Surface's own presses. remember keeps the source across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // Scales the button to 97% over 120ms while pressed and back to full size on release.
    val scale by animateFloatAsState(if (pressed) 0.97f else 1f, tween(120), label = "press")
    // Fill and text colors depend on enabled alone. A loading button keeps its normal container
    // color and only stops taking clicks, while a disabled one turns Border gray at half alpha
    // with Muted text.
    Surface(
        onClick = onClick,
        modifier = modifier.height(54.dp).scale(scale),
        enabled = enabled && !loading,
        shape = KShape.md,
        color = if (enabled) container else KColor.Border.copy(alpha = 0.5f),
        border = border,
        interactionSource = interaction,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically) {
            // The spinner uses the content color and replaces both the icon and the text, so the
            // button keeps its 54dp height while loading.
            if (loading) CircularProgressIndicator(Modifier.size(20.dp),
                color = content, strokeWidth = 2.dp)
            else {
                // The 8dp gap is added only when there is an icon, so text-only buttons stay
                // centered.
                if (icon != null) { Icon(icon, null, Modifier.size(20.dp), tint = content); Spacer(Modifier.width(8.dp)) }
                Text(text, color = if (enabled) content else KColor.Muted,
                    style = MaterialTheme.typography.labelLarge, maxLines = 1,
                    overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

// ── Inputs ─────────────────────────────────────────────────────────────────

@Composable
fun KField(
    value: String, onValueChange: (String) -> Unit, label: String,
    modifier: Modifier = Modifier,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable (() -> Unit))? = null,
    leading: (@Composable (() -> Unit))? = null,
    singleLine: Boolean = true,
    isError: Boolean = false,
    hint: String? = null,
) {
    // The field always fills the width. hint?.let produces a placeholder composable only when hint
    // is not null; otherwise null is passed and no placeholder appears. When isError is set, the
    // border uses Danger.
    OutlinedTextField(
        value = value, onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = hint?.let { { Text(it, color = KColor.Faint) } },
        leadingIcon = leading, trailingIcon = trailing,
        visualTransformation = visualTransformation,
        keyboardOptions = keyboardOptions, keyboardActions = keyboardActions,
        isError = isError, singleLine = singleLine, shape = KShape.md,
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = KColor.P600,
            unfocusedBorderColor = KColor.Border,
            errorBorderColor = KColor.Danger,
            cursorColor = KColor.P600,
            focusedLabelColor = KColor.P600,
            unfocusedLabelColor = KColor.Muted,
            focusedContainerColor = KColor.Surface,
            unfocusedContainerColor = KColor.Surface,
        ),
    )
}

// ── Status indicators ──────────────────────────────────────────────────────

/** Small colored dot used in pill labels. */
@Composable
fun KStatusDot(online: Boolean, modifier: Modifier = Modifier, connecting: Boolean = false) {
    // Connecting is checked first, so a dot that is both connecting and online shows Warn.
    val color = when {
        connecting -> KColor.Warn
        online -> KColor.P500
        else -> KColor.Offline
    }
    // While connecting, the dot fades to 40% alpha over 600ms; otherwise it returns to full alpha
    // within 150ms. The animation runs once each time the target changes and does not loop.
    val a by animateFloatAsState(if (connecting) 0.4f else 1f,
        tween(if (connecting) 600 else 150), label = "dot")
    Box(modifier.size(8.dp).clip(CircleShape).background(color.copy(alpha = a)))
}

@Composable
fun KStatusPill(online: Boolean, onlineText: String, offlineText: String,
                connecting: Boolean = false) {
    // Chooses fill, text color and label together. The connecting case shows its own fixed label
    // and ignores both texts passed in by the caller.
    val (bg, fg, text) = when {
        connecting -> Triple(KColor.WarnSoft, KColor.Warn, "جاري الاتصال")
        online     -> Triple(KColor.P100, KColor.P700, onlineText)
        else       -> Triple(KColor.SurfaceSoft, KColor.Muted, offlineText)
    }
    Row(
        modifier = Modifier.clip(KShape.pill).background(bg)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The dot gets the same two flags, so its color follows the same order of checks as the
        // pill.
        KStatusDot(online = online, connecting = connecting)
        Spacer(Modifier.width(6.dp))
        Text(text, color = fg, style = MaterialTheme.typography.labelSmall)
    }
}

// ── Switch ─────────────────────────────────────────────────────────────────

@Composable
fun KSwitch(checked: Boolean, onToggle: () -> Unit,
            modifier: Modifier = Modifier, enabled: Boolean = true,
            pending: Boolean = false) {
    // The haptic handle is read during composition because the click lambda below runs outside
    // composition and cannot read composition locals.
    val haptic = LocalHapticFeedback.current
    // The track is P600 only when the switch is enabled and checked; in every other case it is
    // Border.
    val track by animateColorAsState(
        targetValue = when {
            !enabled -> KColor.Border
            checked  -> KColor.P600
            else     -> KColor.Border
        },
        animationSpec = tween(200), label = "track")
    // The thumb's x offset works out as follows: a 52dp track minus a 24dp thumb at offset 24dp
    // leaves a 4dp right margin (24 + 24 + 4 = 52), which matches the 4dp left margin of the
    // unchecked position.
    val thumb by animateDpAsState(
        targetValue = if (checked) 24.dp else 4.dp,
        animationSpec = tween(200), label = "thumb")

    // Clicks are ignored while the switch is disabled or pending. The switch never flips checked
    // itself; it only calls onToggle, so the caller owns the state and must pass the new value
    // back in.
    Box(
        modifier = modifier
            .size(width = 52.dp, height = 32.dp)
            .clip(KShape.pill)
            .background(track)
            .clickable(enabled = enabled && !pending) {
                // The haptic fires before onToggle, so the feedback is not held up by whatever
                // work the caller does.
                haptic.performHapticFeedback(HapticFeedbackType.ContextClick)
                onToggle()
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The y offset of 4dp centers the 24dp thumb in the 32dp track (4 + 24 + 4 = 32).
        Box(Modifier.offset(x = thumb, y = 4.dp), contentAlignment = Alignment.TopStart) {
            // While pending, a white spinner of the same size replaces the thumb at the same
            // animated offset.
            if (pending) {
                CircularProgressIndicator(
                    Modifier.size(24.dp),
                    color = Color.White, strokeWidth = 2.dp,
                )
            } else {
                Box(Modifier.size(24.dp).clip(CircleShape).background(Color.White))
            }
        }
    }
}

// ── Segmented control ──────────────────────────────────────────────────────

@Composable
fun <T> KSegmented(options: List<Pair<T, String>>, selected: T,
                   onSelect: (T) -> Unit, modifier: Modifier = Modifier) {
    // A pill-shaped track with a 4dp inset, inside which the options share the width.
    Row(
        modifier = modifier.clip(KShape.pill).background(KColor.SurfaceSoft)
            .padding(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // An option is active when its value equals selected by ==. If no value matches, no
        // segment is highlighted, and duplicate values would all be highlighted together.
        options.forEach { (v, label) ->
            val active = v == selected
            // Color animations are created for each option in list order, so each segment fades
            // its own background and text over 180ms when the selection changes.
            val bg by animateColorAsState(
                if (active) KColor.Surface else Color.Transparent,
                tween(180), label = "seg")
            val fg by animateColorAsState(
                if (active) KColor.P700 else KColor.Muted,
                tween(180), label = "segT")
            // weight(1f) splits the row evenly between options. Clicking calls onSelect even when
            // the option is already active.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(KShape.pill)
                    .background(bg)
                    .clickable { onSelect(v) }
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = fg,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    style = MaterialTheme.typography.labelMedium,
                    maxLines = 1)
            }
        }
    }
}

// ── Empty / error / loading placeholders ───────────────────────────────────

@Composable
fun KEmptyState(title: String, body: String, modifier: Modifier = Modifier,
                icon: ImageVector = KIcons.Outlet, action: (@Composable () -> Unit)? = null) {
    // A centered column with fixed side and vertical insets: an 84dp tinted circle holding the
    // icon, then the title and a muted body, both center-aligned.
    Column(modifier = modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Box(Modifier.size(84.dp).clip(CircleShape).background(KColor.P50),
            contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(40.dp), tint = KColor.P500)
        }
        Spacer(Modifier.height(16.dp))
        Text(title, style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(body, style = MaterialTheme.typography.bodyMedium, color = KColor.Muted,
            textAlign = TextAlign.Center)
        // The 20dp gap and the action slot are added only when an action is given, so empty states
        // without one end right at the body text.
        if (action != null) {
            Spacer(Modifier.height(20.dp))
            action()
        }
    }
}

/**
 * A centered error placeholder: a 64dp Danger circle with the error icon, the message, and an
 * outline retry button that calls onRetry.
 */
@Composable
fun KErrorState(message: String, modifier: Modifier = Modifier, onRetry: () -> Unit) {
    Column(modifier = modifier.fillMaxWidth().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Box(Modifier.size(64.dp).clip(CircleShape).background(KColor.DangerSoft),
            contentAlignment = Alignment.Center) {
            Icon(KIcons.Error, null, Modifier.size(30.dp), tint = KColor.Danger)
        }
        Spacer(Modifier.height(14.dp))
        Text(message, style = MaterialTheme.typography.bodyMedium, color = KColor.Muted,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        KOutlineButton(text = retryLabel(), onClick = onRetry,
            modifier = Modifier.fillMaxWidth(0.7f))
    }
}

/**
 * Reads the retry text from string resources during composition, so it follows the current locale
 * and configuration.
 */
@Composable private fun retryLabel(): String = stringResource(R.string.retry)

/** Placeholder block for loading states. */
@Composable
fun KSkeleton(modifier: Modifier = Modifier, radius: Dp = 12.dp) {
    // The fill is the Border color at alpha a × 0.55; with a at 0.5, that gives 0.275.
    val a by animateFloatAsState(0.5f, tween(800), label = "sk")
    Box(
        modifier = modifier.clip(RoundedCornerShape(radius)).background(KColor.Border.copy(alpha = a * 0.55f)),
    )
}

/**
 * A card-shaped loading placeholder with three bars: a 16dp title bar at 45% width, then 12dp
 * lines at full width and 70% width, spaced KSpace.md apart.
 */
@Composable
fun KSkeletonCard(modifier: Modifier = Modifier) {
    KCard(modifier = modifier) {
        // KCard already pads its content by padding, which defaults to KSpace.lg, so this
        // adds a second inset. The skeleton lines sit 2 × KSpace.lg from the card edge.
        Column(Modifier.padding(KSpace.lg), verticalArrangement = Arrangement.spacedBy(KSpace.md)) {
            KSkeleton(Modifier.fillMaxWidth(0.45f).height(16.dp))
            KSkeleton(Modifier.fillMaxWidth().height(12.dp))
            KSkeleton(Modifier.fillMaxWidth(0.7f).height(12.dp))
        }
    }
}

// ── Section header ─────────────────────────────────────────────────────────

@Composable
fun KSectionTitle(title: String, modifier: Modifier = Modifier) {
    // The 10dp bottom padding is added after the caller's modifier, so it always separates the
    // title from whatever follows.
    Text(title, style = MaterialTheme.typography.titleMedium,
        modifier = modifier.padding(bottom = 10.dp))
}

// ── Metric helpers (numbers) ───────────────────────────────────────────────

@Composable
fun KMetricValue(value: String, unit: String, modifier: Modifier = Modifier,
                 size: TextUnit = TextUnit.Unspecified) {
    // Bottom alignment plus the unit's 6dp bottom padding lifts the smaller unit text 6dp above
    // the row's bottom edge, next to the larger number.
    Row(modifier = modifier, verticalAlignment = Alignment.Bottom) {
        // With TextUnit.Unspecified, the font size comes from NumStyle.
        Text(value, style = NumStyle,
            fontSize = size)
        Spacer(Modifier.width(4.dp))
        Text(unit, style = MaterialTheme.typography.bodySmall,
            color = KColor.Muted, modifier = Modifier.padding(bottom = 6.dp))
    }
}

// ── Bars ───────────────────────────────────────────────────────────────────

@Composable
fun KTopBar(title: String, onBack: (() -> Unit)? = null,
            actions: @Composable RowScope.() -> Unit = {}) {
    // statusBarsPadding is applied first, so the page and md padding are added below the system
    // status bar, not behind it.
    Row(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = KSpace.page, vertical = KSpace.md),
        verticalAlignment = Alignment.CenterVertically) {
        // The back button and its 12dp gap appear only when onBack is given.
        if (onBack != null) { KIconButton(KIcons.Back, onBack); Spacer(Modifier.width(12.dp)) }
        // weight(1f) lets the title take the leftover width and ellipsize on one line, which keeps
        // the actions pinned to the end.
        Text(title, style = MaterialTheme.typography.titleLarge, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        actions()
    }
}

/**
 * A thin wrapper that passes the refreshing flag, the callback and the content straight to
 * Material3's PullToRefreshBox. It needs the experimental API opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KPullToRefresh(refreshing: Boolean, onRefresh: () -> Unit, modifier: Modifier = Modifier,
                   content: @Composable BoxScope.() -> Unit) =
    PullToRefreshBox(isRefreshing = refreshing, onRefresh = onRefresh, modifier = modifier, content = content)

/** Floating tab bar; [index] is the selected item. */
@Composable
fun KBottomBar(items: List<KNavItem>, index: Int, modifier: Modifier = Modifier) {
    // The outer padding sits inside the Surface modifier, so the bar floats inset by page margins,
    // with a 6dp shadow and a faint border.
    Surface(modifier = modifier.fillMaxWidth().padding(horizontal = KSpace.page, vertical = KSpace.md),
        shape = KShape.xl, color = KColor.Surface, shadowElevation = 6.dp,
        border = androidx.compose.foundation.BorderStroke(1.dp, KColor.Border.copy(alpha = 0.6f))) {
        Row(Modifier.padding(6.dp)) {
            // An item is highlighted when its position equals index. An index outside the list
            // highlights nothing, and the bar itself never changes index; each item's onClick must
            // do that.
            items.forEachIndexed { i, item ->
                val fg by animateColorAsState(if (i == index) KColor.P600 else KColor.Muted,
                    tween(180), label = "nav")
                // Each item gets equal width, and its click area and ripple are clipped to
                // KShape.lg.
                Column(Modifier.weight(1f).clip(KShape.lg).clickable(onClick = item.onClick)
                    .padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Icon(item.icon, null, Modifier.size(24.dp), tint = fg)
                    Text(item.label, color = fg, style = MaterialTheme.typography.labelSmall, maxLines = 1)
                }
            }
        }
    }
}

// ── Rows ───────────────────────────────────────────────────────────────────

@Composable
fun KListRow(title: String, subtitle: String? = null, icon: ImageVector, onClick: () -> Unit) {
    // The whole row is one click target. The clip to KShape.md bounds the ripple, and the vertical
    // padding is applied after clickable, so it is tappable too.
    Row(Modifier.fillMaxWidth().clip(KShape.md).clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically) {
        KIconBadge(icon, size = 36.dp, iconSize = 20.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle has no maxLines, so long subtitles wrap, while the title stays on one
            // line and ends with an ellipsis.
            if (subtitle != null) Text(subtitle, style = MaterialTheme.typography.bodySmall, color = KColor.Muted)
        }
        Icon(KIcons.Chevron, null, Modifier.size(20.dp), tint = KColor.Faint)
    }
}

/** Numbered instruction line. */
@Composable
fun KSetupStep(n: Int, text: String) {
    // n is shown as text exactly as given, so zero or negative numbers appear unchanged in the
    // 26dp circle.
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(26.dp).clip(CircleShape).background(KColor.P100), contentAlignment = Alignment.Center) {
            Text("$n", color = KColor.P700, style = MaterialTheme.typography.labelMedium)
        }
        Spacer(Modifier.width(12.dp))
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The three steps to do before scanning for strips, as bullets. */
@Composable
fun RowBullets() {
    Column(verticalArrangement = Arrangement.spacedBy(KSpace.sm)) {
        // The three step strings are always shown in this fixed order, each with a 7dp P500 dot
        // and a 10dp gap.
        listOf(R.string.ready_step1, R.string.ready_step2, R.string.ready_step3).forEach { id ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(KColor.P500))
                Spacer(Modifier.width(10.dp))
                Text(stringResource(id), style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/** Loading placeholder for a list of cards. */
@Composable
fun KListSkeleton() {
    // Two skeleton cards spaced KSpace.md apart stand in for a list while it loads.
    Column(verticalArrangement = Arrangement.spacedBy(KSpace.md)) {
        KSkeletonCard()
        KSkeletonCard()
    }
}
