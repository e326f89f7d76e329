// Stand-in for androidx.tv:tv-material (served by no registry): the members SeasonsAndEpisodesItem uses, handed on to compose material3.
package androidx.tv.material3

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.CardColors
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow

/**
 * Hands straight to compose material3's Card, so tv-material's focus scaling, border and glow
 * parameters are absent.
 */
@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    colors: CardColors = CardDefaults.colors(),
    content: @Composable ColumnScope.() -> Unit,
) = androidx.compose.material3.Card(onClick = onClick, modifier = modifier, colors = colors, content = content)

object CardDefaults {
    @Composable
    fun colors(containerColor: Color = Color.Transparent): CardColors =
        androidx.compose.material3.CardDefaults.cardColors(containerColor = containerColor)
}

object MaterialTheme {
    val typography: Typography
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
    style: TextStyle = androidx.compose.material3.LocalTextStyle.current,
) = androidx.compose.material3.Text(text, modifier, color = color, maxLines = maxLines, overflow = overflow, style = style)
