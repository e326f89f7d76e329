package site.movi47.app.tv

import androidx.compose.ui.graphics.vector.ImageVector

/** A mood entry: slug, display label, icon and two long values. */
internal data class Mood(
    val slug: String,
    val label: String,
    val icon: ImageVector,
    val a: Long,
    val b: Long,
)
