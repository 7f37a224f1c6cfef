/*
 * Builds the app's Material 3 theme from bundled fonts and the KColor and KShape tokens. Two font
 * families are loaded from res/font: Tajawal is used by every style in kssTypography, and Poppins
 * only by NumStyle. On each composition, KssTheme picks the dark or light scheme from the system
 * setting, then passes that scheme, the shapes and the typography to MaterialTheme around its
 * content. NumStyle reads typography back out of the composition, so it reflects KssTheme only
 * when it is called inside it. The brand* getters skip the scheme and return fixed KColor tokens.
 */
package com.jallevan.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.jallevan.app.R

// Material 3 mappings of the KColor palette. Tajawal is the text family;
// fonts are bundled under res/font.

private val KssFont = FontFamily(
    Font(R.font.tajawal_regular, FontWeight.Normal),
    Font(R.font.tajawal_medium, FontWeight.Medium),
    Font(R.font.tajawal_bold, FontWeight.Bold),
)

// Numeric readouts use Poppins.
private val KssNumFont = FontFamily(
    Font(R.font.poppins_regular, FontWeight.Normal),
    Font(R.font.poppins_semibold, FontWeight.SemiBold),
)

// ===== Light =====
private val LightScheme = lightColorScheme(
    // Brand + actions
    primary = KColor.P600,
    onPrimary = Color.White,
    primaryContainer = KColor.P100,
    onPrimaryContainer = KColor.P800,
    secondary = KColor.Accent,
    onSecondary = Color.White,
    secondaryContainer = KColor.P50,
    onSecondaryContainer = KColor.P800,
    // Surfaces
    background = KColor.Bg,
    onBackground = KColor.Ink,
    surface = KColor.Surface,
    onSurface = KColor.Ink,
    surfaceVariant = Color(0xFFE8EEF3),
    onSurfaceVariant = KColor.Muted,
    error = KColor.Danger,
    onError = Color.White,
    outline = KColor.Border,
)

// ===== Dark =====
private val DarkScheme = darkColorScheme(
    primary = KColor.P300,
    onPrimary = KColor.P800,
    primaryContainer = KColor.P800,
    onPrimaryContainer = KColor.P300,
    secondary = KColor.Accent,
    onSecondary = Color.White,
    background = Color(0xFF0F1511),
    onBackground = Color(0xFFE8F0EC),
    surface = Color(0xFF16201B),
    onSurface = Color(0xFFE8F0EC),
    surfaceVariant = Color(0xFF223028),
    onSurfaceVariant = Color(0xFF9DB0A7),
    error = Color(0xFFF87171),
    onError = Color(0xFF7F1D1D),
    outline = Color(0xFF2E3F36),
)

// Named extras the shared composables may reach for.
// Each is a KColor token under the hood.
val brandPrimary: Color get() = KColor.P600
/**
 * Unlike MaterialTheme.colorScheme, these getters return the same token in light and dark mode:
 * brandPrimary stays P600 even where the dark scheme's primary is P300.
 */
val brandPrimaryDark: Color get() = KColor.P700
val brandPrimaryDeep: Color get() = KColor.P800
val brandPrimaryLight: Color get() = KColor.P300
val brandAccent: Color get() = KColor.Accent
val brandPrimary50: Color get() = KColor.P50
val brandPrimary100: Color get() = KColor.P100
val brandPrimary200: Color get() = KColor.P200
val brandBackground: Color get() = KColor.Bg
val brandSurface: Color get() = KColor.Surface
val brandText: Color get() = KColor.Ink
val brandMuted: Color get() = KColor.Muted
val brandBorder: Color get() = KColor.Border
val brandDanger: Color get() = KColor.Danger
val brandWarning: Color get() = KColor.Warn
/**
 * The gradient runs between P600 and P300, which are the tokens the light and dark schemes use as
 * primary.
 */
val brandGradientStart: Color get() = KColor.P600
val brandGradientEnd: Color get() = KColor.P300

// Typography override that gives every screen the Tajawal family.
fun kssTypography(): Typography {
    // A new Typography is built on each call, and KssTheme calls this on every composition.
    // displayLarge and displayMedium are not set here, so they keep Material's default styles
    // without the Tajawal family.
    val f = KssFont
    return Typography(
        displaySmall = TextStyle(fontFamily = f, fontWeight = FontWeight.Bold, fontSize = 32.sp, lineHeight = 40.sp),
        headlineLarge = TextStyle(fontFamily = f, fontWeight = FontWeight.Bold, fontSize = 28.sp, lineHeight = 36.sp),
        headlineMedium = TextStyle(fontFamily = f, fontWeight = FontWeight.Bold, fontSize = 24.sp, lineHeight = 32.sp),
        headlineSmall = TextStyle(fontFamily = f, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 28.sp),
        titleLarge = TextStyle(fontFamily = f, fontWeight = FontWeight.Bold, fontSize = 19.sp, lineHeight = 26.sp),
        titleMedium = TextStyle(fontFamily = f, fontWeight = FontWeight.Bold, fontSize = 16.sp, lineHeight = 23.sp),
        titleSmall = TextStyle(fontFamily = f, fontWeight = FontWeight.Medium, fontSize = 14.sp, lineHeight = 20.sp),
        bodyLarge = TextStyle(fontFamily = f, fontWeight = FontWeight.Normal, fontSize = 15.5.sp, lineHeight = 24.sp),
        bodyMedium = TextStyle(fontFamily = f, fontWeight = FontWeight.Normal, fontSize = 13.5.sp, lineHeight = 21.sp),
        bodySmall = TextStyle(fontFamily = f, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 18.sp),
        labelLarge = TextStyle(fontFamily = f, fontWeight = FontWeight.Bold, fontSize = 14.5.sp, lineHeight = 20.sp),
        labelMedium = TextStyle(fontFamily = f, fontWeight = FontWeight.Medium, fontSize = 12.5.sp, lineHeight = 18.sp),
        labelSmall = TextStyle(fontFamily = f, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 16.sp),
    )
}

// Numeric readouts: headlineMedium in the Poppins family.
val NumStyle: TextStyle
    /**
     * The getter is composable because it reads MaterialTheme.typography from the composition.
     * Inside KssTheme it keeps headlineMedium's 24sp size and 32sp line height and changes only
     * the family and weight, so resizing headlineMedium also resizes NumStyle.
     */
    @Composable
    get() = MaterialTheme.typography.headlineMedium.copy(
        fontFamily = KssNumFont, fontWeight = FontWeight.SemiBold,
    )

@Composable
fun KssTheme(content: @Composable () -> Unit) {
    // isSystemInDarkTheme is read during composition, so a change in the system mode swaps the
    // scheme on recomposition. Only the small, medium and large shapes are set, with large taking
    // KShape.card; the other Shapes slots keep their defaults.
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) DarkScheme else LightScheme,
        shapes = Shapes(
            small = KShape.sm,
            medium = KShape.md,
            large = KShape.card,
        ),
        typography = kssTypography(),
        content = content,
    )
}
