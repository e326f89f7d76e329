/*
 * Defines the app's colour, gradient and font constants and the composables that apply or draw
 * them. Movi47Theme maps a subset of the colours into a Material 3 dark colour scheme, so Material
 * components pick them up. The badge, wordmark and logo draw the brand mark straight from the same
 * constants.
 */
package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Design tokens shared by the phone screens and the TV app.
val Bg0 = Color(0xFF07060C)
val surface1 = Color(0xFF17141F)
val panel2 = Color(0xFF1E1A2A)

val ink1 = Color(0xFFF5F3FF)
val ink2 = Color(0xFFBDB6CF)
val ink3 = Color(0xFF8A839C)

val violet = Color(0xFF8B5CF6)
val violetLight = Color(0xFFA78BFA)
val violetGlow = Color(0xFFC4B5FD)
val violetDeep = Color(0xFF4C1D95)
val coral = Color(0xFFFB7185)

val MoviFilmRed = Color(0xFFE11D48)
val GraySoft = Color(0xFFB3ADC2)

/**
 * Kept as a plain list rather than a Brush, because Movi47Badge builds its gradient from it;
 * ctaGradient reuses its first two stops.
 */
val iconGradientColors = listOf(Color(0xFF7C3AED), Color(0xFFDB2777), Color(0xFFF97316))
val ctaGradient = Brush.linearGradient(listOf(Color(0xFF7C3AED), Color(0xFFDB2777)))
val AvatarGradient = Brush.linearGradient(listOf(Color(0xFF6D28D9), Color(0xFFEC4899)))

/** Serif family for titles. */
val titleSerif: FontFamily = FontFamily.Serif

@Composable
fun Movi47Theme(content: @Composable () -> Unit) {
    // Roles not passed here keep the darkColorScheme defaults, and error shares coral with
    // secondary.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = violet, onPrimary = Color.White,
            secondary = coral, onSecondary = Color.White,
            background = Bg0, onBackground = ink1,
            surface = surface1, onSurface = ink1, surfaceVariant = panel2, onSurfaceVariant = ink2,
            error = coral,
        ),
        content = content,
    )
}

/** The brand mark: a gradient rounded square holding "M". */
@Composable
fun Movi47Badge(size: Dp) {
    // The corner radius scales with size, so a 40dp badge gets 11.2dp corners.
    Box(
        Modifier.size(size).clip(RoundedCornerShape(size * 0.28f)).background(Brush.linearGradient(iconGradientColors)),
        contentAlignment = Alignment.Center,
    ) {
        // size.value reads the raw dp number, so a 40dp badge gets a 20sp letter; sp follows the
        // font scale while the box does not.
        Text("M", color = Color.White, fontSize = (size.value * 0.5f).sp, fontWeight = FontWeight.ExtraBold)
    }
}

/** The name: "Movi" in ink, "47" in violet. */
@Composable
fun Movi47Wordmark(fontSize: TextUnit) {
    Row {
        // Two Texts in a Row rather than one string, so the parts share size and weight but take
        // separate colours.
        Text("Movi", color = ink1, fontSize = fontSize, fontWeight = FontWeight.ExtraBold)
        Text("47", color = violetLight, fontSize = fontSize, fontWeight = FontWeight.ExtraBold)
    }
}

/** Badge and wordmark side by side. */
@Composable
fun Movi47Logo() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Movi47Badge(40.dp)
        Spacer(Modifier.width(10.dp))
        Movi47Wordmark(24.sp)
    }
}
