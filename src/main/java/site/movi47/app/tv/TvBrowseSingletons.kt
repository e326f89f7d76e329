/*
 * Holds composable lambdas for the TV browse screen's background and hero area. Because they are
 * fields of an object, each lambda is one shared instance. The ambient backdrop draws a faded,
 * cropped full-screen image for a non-blank URL. The hero image draws a title's backdrop, or its
 * poster when the backdrop is blank. The hero text stacks the title, a meta line and the overview
 * in a top-aligned column.
 */
package site.movi47.app.tv

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import site.movi47.app.data.CatalogTitle
import site.movi47.app.ui.ink1
import site.movi47.app.ui.ink2
import site.movi47.app.ui.titleSerif

internal object TvBrowseSingletons {
    val ambientBackdrop: @Composable (String) -> Unit = { url: String ->
                if (url.isNotBlank()) {
                    AsyncImage(
                        model = url, contentDescription = null,
                        // Faded backdrop, anchored top-right; no scrim.
                        modifier = Modifier.fillMaxSize().alpha(0.42f),
                        contentScale = ContentScale.Crop,
                        alignment = Alignment.TopEnd,
                    )
                }
            }

    val heroImage: @Composable (CatalogTitle) -> Unit = { t: CatalogTitle ->
                // Prefer the backdrop; fall back to the poster if it is blank.
                val bd = t.backdrop.ifBlank { t.poster }
                AsyncImage(
                    model = bd,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    alignment = Alignment.TopCenter,
                )
            }

    /**
     * Declared as an AnimatedContentScope extension taking the title, which matches the shape of
     * AnimatedContent's content lambda.
     */
    val heroText: @Composable AnimatedContentScope.(CatalogTitle) -> Unit = { t: CatalogTitle ->
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The title is capped at two lines with a 46 sp line height, and any longer
                    // title ends in an ellipsis.
                    Text(
                        t.title,
                        color = ink1,
                        fontSize = 42.sp, fontFamily = titleSerif, lineHeight = 46.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(8.dp))
                    // metaLine builds this single line from the year, the TV flag, the score and
                    // the rating.
                    Text(
                        metaLine(t.year, t.isTv, t.score, t.rating),
                        color = ink2, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.height(8.dp))
                    // The overview is cut to three lines with an ellipsis, so the column's height
                    // stays bounded.
                    Text(
                        t.overview,
                        color = ink2,
                        fontSize = 13.sp, lineHeight = 19.sp,
                        maxLines = 3, overflow = TextOverflow.Ellipsis
                    )
                }
            }

}
