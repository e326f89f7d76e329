/*
 * Small composables the phone screens reuse: a title block, headers built on it (some with a Back
 * button), empty and loading placeholders, and pill labels. Every header routes through
 * ScreenTitle, and the clickable Pill wraps the styled one. Typography and colours are therefore
 * set in one place for each kind.
 */
package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.WatchlistItem

/* ── Pieces the phone screens share ── */

@Composable
fun ScreenTitle(eyebrow: String, title: String, subtitle: String?) {
    Column {
        Text(eyebrow, color = ink3, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Text(title, color = ink1, fontSize = 30.sp, fontFamily = titleSerif)
        // A null subtitle adds no line at all, whereas an empty string would still compose a Text.
        subtitle?.let { Text(it, color = ink3, fontSize = 13.sp) }
    }
}

@Composable
fun DiscoverHeader() = Box(Modifier.padding(horizontal = 16.dp)) { ScreenTitle("MOVI47", "Discover", null) }

@Composable
fun GridHeader(heading: String) = ScreenTitle("BROWSE", heading, null)

@Composable
fun MyListHeader(onBack: () -> Unit) = BackHeader("SAVED FOR LATER", "My List", onBack)

@Composable
fun AppScreenHeader(onBack: () -> Unit) = BackHeader("MOVI47", "About", onBack)

/** The rounded Back button at the top of the phone's pushed screens. */
@Composable
fun BackButton(onBack: () -> Unit) = Box(
    Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
        .background(Color.White.copy(alpha = 0.06f)).clickable(onClick = onBack),
    contentAlignment = Alignment.Center,
) { Icon(Icons.Rounded.ArrowBack, "Back", tint = ink1, modifier = Modifier.size(22.dp)) }

@Composable
private fun BackHeader(eyebrow: String, title: String, onBack: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        BackButton(onBack)
        Spacer(Modifier.width(14.dp))
        ScreenTitle(eyebrow, title, null)
    }
}

@Composable
fun MyListEmpty() = Column(Modifier.padding(vertical = 24.dp)) {
    Text("Your list is empty", color = ink1, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    Text("Titles you add to My List show up here.", color = ink3, fontSize = 13.sp)
}

@Composable
fun WatchlistCard(item: WatchlistItem, onOpen: (CatalogTitle) -> Unit) =
    GridPoster(CatalogTitle(item.idInt, item.mediaType, item.title.orEmpty(), poster = item.poster.orEmpty()), onOpen)

@Composable
fun Loader() = Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = violet) }

@Composable
fun LoadingItem() = Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = violet) }

@Composable
fun EmptyItem() = Text("Nothing here yet.", Modifier.padding(vertical = 24.dp), color = ink3, fontSize = 13.sp)

@Composable
fun Pill(text: String, modifier: Modifier = Modifier, bg: Color, color: Color, fontSize: Int) = Text(
    text, modifier.clip(RoundedCornerShape(999.dp)).background(bg).padding(horizontal = 8.dp, vertical = 3.dp),
    color = color, fontSize = fontSize.sp, fontWeight = FontWeight.Bold,
)

@Composable
fun Pill(label: String, selected: Boolean, onClick: () -> Unit) = Pill(
    label, Modifier.clickable(onClick = onClick),
    if (selected) violet else Color.White.copy(alpha = 0.08f), if (selected) Color.White else ink2, 13,
)
