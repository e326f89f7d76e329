package site.movi47.app.tv

import androidx.compose.ui.graphics.vector.ImageVector

/** A mood entry: slug, display label, icon and the ARGB start and end colours of its gradient. */
internal data class Mood(
    val slug: String,
    val label: String,
    val icon: ImageVector,
    val startColor: Long,
    val endColor: Long,
)
