package site.movi47.app.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceAtLeast
import site.movi47.app.tv.BrandFill
import site.movi47.app.tv.BrandRim

/**
 * Bars of the seek bar, drawn as plain [Box] layers inside the constraints scope.
 *
 * Layers:
 * 1. Full track (0.18 alpha white).
 * 2. Buffered bar (0.28 alpha white), width = buffer fraction of the track.
 * 3. Played portion, painted with the [BrandFill] brush, width = progress fraction of the track.
 * 4. A circular white knob at the playhead; larger and rimmed with [BrandRim] when active.
 *
 * The bar height comes from [heightState].
 */
@Composable
internal fun BoxWithConstraintsScope.SeekBarBars(
  buffer: Float,
  progress: Float,
  active: Boolean,
  heightState: State<Float>,
) {
  // Every width is a fraction of this, e.g. progress 0.25 on a 400dp track gives 100dp.
  val totalW = maxWidth

  // 1. Full track — always visible (subtle) so the user always sees the seekable range.
  Box(
    Modifier
      .fillMaxWidth()
      .height(heightState.value.dp)
      .clip(CircleShape)
      .background(Color.White.copy(alpha = 0.18f)),
  )

  // 2. Buffered region — how much the player has downloaded.
  Box(
    Modifier
      .width(totalW * buffer)
      .height(heightState.value.dp)
      .clip(CircleShape)
      .background(Color.White.copy(alpha = 0.28f)),
  )

  // 3. Played portion.
  Box(
    Modifier
      .width(totalW * progress)
      .height(heightState.value.dp)
      .clip(CircleShape)
      .background(BrandFill),
  )

  // 4. Knob at the playhead — grows bigger when active.
  Box(
    Modifier
      .offset(x = (totalW * progress - if (active) 10.dp else 6.dp).coerceAtLeast(0.dp))
      .size(if (active) 20.dp else 12.dp)
      .clip(CircleShape)
      .background(Color.White)
      .then(
        if (active) {
          // The rim is drawn only while active.
          Modifier.border(3.dp, BrandRim, CircleShape)
        } else {
          Modifier
        },
      ),
  )
}
