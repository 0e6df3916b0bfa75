/*
 * Defines the app's look as fixed colour, shape and font constants, then maps some of them into
 * Material's Colors, Shapes and Typography slots, which MyPropertiesTheme installs for everything
 * composed inside it. The public constants that no slot uses, such as the badge, chip and alert
 * colours, are meant to be read directly. Every typography style uses the Cairo family and asks
 * only for Normal, SemiBold or Bold, the three weights loaded from bundled font resources.
 * MyPropertiesTheme always supplies the light palette; nothing here checks the system dark
 * setting.
 */
package com.alvolor.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Colors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Shapes
import androidx.compose.material.Typography
import androidx.compose.material.lightColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alvolor.R

// ── Brand & Surface Colors ───────────────────────────────────────────────────
val Brand          = Color(0xFF1A8C5E)
/**
 * Used as primaryVariant in LightColors.
 */
val BrandDark      = Color(0xFF137A4D)
val BrandLight     = Color(0xFF2E9E6E)
/**
 * Same value as BadgeActiveBg; the two are separate constants, so changing one leaves the other as
 * it is.
 */
val BrandTint      = Color(0xFFE8F5F0)
/**
 * Used as the palette background, with TextPrimary as the colour drawn on it.
 */
val AppBackground  = Color(0xFFF5F6F8)
/**
 * Used as the palette surface, so Material surfaces such as cards take this colour unless given
 * another.
 */
val CardSurface    = Color(0xFFFFFFFF)
/**
 * Serves as both onBackground and onSurface in LightColors.
 */
val TextPrimary    = Color(0xFF1A1A2E)
val TextSecondary  = Color(0xFF6B7280)
val NeutralGray    = Color(0xFF9CA3AF)

// ── Status Colors ────────────────────────────────────────────────────────────
val SuccessGreen   = Color(0xFF1A8C5E)
/**
 * Used as the palette error colour, paired with white onError text.
 */
val DangerRed      = Color(0xFFDC2626)
val WarningOrange  = Color(0xFFF59E0B)
/**
 * Same value as WarningOrange and AlertBorder, so all three need changing together to keep
 * warnings consistent.
 */
val WarningAmber   = Color(0xFFF59E0B)
val WarningBrown   = Color(0xFF92400E)
/**
 * Same value as BadgeActiveText.
 */
val BrandText      = Color(0xFF0F6B46)

// ── Badge Colors ─────────────────────────────────────────────────────────────
val BadgeActiveBg     = Color(0xFFE8F5F0)
val BadgeActiveText   = Color(0xFF0F6B46)
val BadgeExpiredBg    = Color(0xFFFEE2E2)
val BadgeExpiredText  = Color(0xFFB91C1C)
/**
 * Same value as BadgeBlueBg.
 */
val BadgeUpcomingBg   = Color(0xFFDBEAFE)
val BadgeUpcomingText = Color(0xFF1D4ED8)
val BadgeBlueBg       = Color(0xFFDBEAFE)
val BadgeNeutralBg    = Color(0xFFF3F4F6)
/**
 * Same value as TextSecondary and CategoryChipText.
 */
val BadgeNeutralText  = Color(0xFF6B7280)

// ── Chips, Alerts & Dividers ─────────────────────────────────────────────────
val CategoryChipBg   = Color(0xFFF3F4F6)
/**
 * Same value as BadgeNeutralBg and LightDivider.
 */
val CategoryChipText = Color(0xFF6B7280)
val AlertBg          = Color(0xFFFEF3C7)
val AlertBorder      = Color(0xFFF59E0B)
val AlertText        = Color(0xFF92400E)
val AppDivider       = Color(0xFFE5E7EB)
val LightDivider     = Color(0xFFF3F4F6)

// ── Component Shapes ─────────────────────────────────────────────────────────
val ButtonShape = RoundedCornerShape(28.dp)
/**
 * Becomes Shapes.large in AppShapes, and CardShape becomes Shapes.medium.
 */
val CardShape   = RoundedCornerShape(24.dp)
/**
 * Becomes Shapes.small in AppShapes.
 */
val InputShape  = RoundedCornerShape(12.dp)
/**
 * Not mapped into AppShapes, so it takes effect only where code passes it in directly; the same
 * holds for ThumbShape.
 */
val BadgeShape  = RoundedCornerShape(16.dp)
val ThumbShape  = RoundedCornerShape(12.dp)

// ── Cairo Font Family ───────────────────────────────────────────────────────
val CairoFontFamily = FontFamily(
    Font(R.font.cairo_regular,  FontWeight.Normal),
    Font(R.font.cairo_semibold, FontWeight.SemiBold),
    Font(R.font.cairo_bold,     FontWeight.Bold)
)

// ── Base Typography ──────────────────────────────────────────────────────────
private val AppTypography = Typography(
    h1        = TextStyle(fontFamily = CairoFontFamily, fontWeight = FontWeight.Bold,       fontSize = 28.sp),
    h2        = TextStyle(fontFamily = CairoFontFamily, fontWeight = FontWeight.Bold,       fontSize = 22.sp),
    h3        = TextStyle(fontFamily = CairoFontFamily, fontWeight = FontWeight.SemiBold,   fontSize = 18.sp),
    h4        = TextStyle(fontFamily = CairoFontFamily, fontWeight = FontWeight.SemiBold,   fontSize = 18.sp),
    h5        = TextStyle(fontFamily = CairoFontFamily, fontWeight = FontWeight.SemiBold,   fontSize = 16.sp),
    h6        = TextStyle(fontFamily = CairoFontFamily, fontWeight = FontWeight.SemiBold,   fontSize = 16.sp),
    subtitle1 = TextStyle(fontFamily = CairoFontFamily, fontWeight = FontWeight.SemiBold,   fontSize = 16.sp),
    subtitle2 = TextStyle(fontFamily = CairoFontFamily, fontWeight = FontWeight.Normal,     fontSize = 14.sp),
    body1     = TextStyle(fontFamily = CairoFontFamily, fontWeight = FontWeight.Normal,     fontSize = 14.sp),
    body2     = TextStyle(fontFamily = CairoFontFamily, fontWeight = FontWeight.Normal,     fontSize = 14.sp),
    button    = TextStyle(fontFamily = CairoFontFamily, fontWeight = FontWeight.Bold,       fontSize = 16.sp),
    caption   = TextStyle(fontFamily = CairoFontFamily, fontWeight = FontWeight.Normal,     fontSize = 12.sp),
    overline  = TextStyle(fontFamily = CairoFontFamily, fontWeight = FontWeight.Normal,     fontSize = 12.sp)
)

// ── Color Palette ────────────────────────────────────────────────────────────
private val LightColors: Colors = lightColors(
    primary          = Brand,
    primaryVariant   = BrandDark,
    secondary        = Brand,
    background       = AppBackground,
    surface          = CardSurface,
    error            = DangerRed,
    onPrimary        = Color.White,
    onBackground     = TextPrimary,
    onSurface        = TextPrimary,
    onError          = Color.White
)

// ── Shapes ───────────────────────────────────────────────────────────────────
private val AppShapes = Shapes(
    small  = InputShape,
    medium = CardShape,
    large  = ButtonShape
)

// ── Theme Root ───────────────────────────────────────────────────────────────
@Composable
fun MyPropertiesTheme(content: @Composable () -> Unit) {
    // Provides the palette, typography and shapes to content, so Material components and
    // MaterialTheme.colors, typography or shapes read inside it resolve to these values; Colors
    // slots that LightColors does not set keep the lightColors defaults.
    MaterialTheme(
        colors      = LightColors,
        typography  = AppTypography,
        shapes      = AppShapes,
        content     = content
    )
}
