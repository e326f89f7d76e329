/*
 * Holds one shared composable lambda. For a non-blank URL it fills the available space with a
 * cropped image anchored top-right, and for a blank URL it draws nothing.
 */
package site.movi47.app.tv

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

/** Full-bleed backdrop image. */
internal object TvComponentsSingletons {
    val backdrop: @Composable (String) -> Unit = { url: String ->
                if (url.isNotBlank()) {
                    AsyncImage(
                        model = url, contentDescription = null,
                        // Shown untouched, anchored top-right.
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        alignment = Alignment.TopEnd,
                    )
                }
            }

}
