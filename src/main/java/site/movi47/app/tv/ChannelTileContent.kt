/*
 * Draws one channel tile as layers emitted in order into the caller's box: a 25% channel-colour
 * wash, the cropped logo loaded by Coil, then an overlay when the tile is selected but not
 * focused. Focus only changes the logo inset and hides that overlay; focusBox is never read.
 */
package site.movi47.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import site.movi47.app.ui.Channel

internal class ChannelTileContent(private val channel: Channel, private val selected: Boolean) {
    @Composable
    operator fun invoke(focusBox: BoxScope, focused: Boolean) {
        Box(Modifier
            .fillMaxSize()
            .background(Color(channel.color).copy(alpha = 0.25f)))
        // The URL is TMDB's w185 path plus channel.logo as is, so a logo of /abc.png becomes
        // .../w185/abc.png.
        AsyncImage(
            model = "https://image.tmdb.org/t/p/w185${channel.logo}",
            contentDescription = channel.name,
            // The logo fills the tile when focused and is inset by 2dp otherwise.
            modifier = Modifier
                .fillMaxSize()
                .padding(if (focused) 0.dp else 2.dp)
                .clip(RoundedCornerShape(20.dp)),
            contentScale = ContentScale.Crop,
        )
        // Fades from transparent at the top to 45% channel colour at the bottom, keeping a
        // selection cue once focus moves away.
        if (selected && !focused) Box(Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color(channel.color).copy(alpha = 0.45f)))))
    }
}
