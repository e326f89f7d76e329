/*
 * Shows a row of channel tiles, a Movies/Series/Anime switch and a three-column poster grid for
 * the chosen channel and type. ChannelPages fetches numbered pages off the main thread and keeps
 * items, loading and unavailable as Compose state, which ChannelsScreen reads so the grid
 * recomposes as pages arrive. Each change of channel or type builds a fresh ChannelPages, scrolls
 * to the top and loads page one. Later pages are requested whenever the last visible grid item
 * comes within six of the end.
 */
package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.Net

/**
 * Each entry gives slug, display name, an ARGB colour as a Long and a logo path that ChannelTile
 * appends to the image base URL; region is passed to the channel API call, and the first entry is
 * the initial selection.
 */
val CHANNELS = listOf(
    Channel("netflix", "Netflix", 0xFFE50914L, "/rK1KljqmbvO9HQa1PBFLILWah72.png"),
    Channel("prime-video", "Prime Video", 0xFF00A8E1L, "/gMZdpavHmxFNnLpMHwVxfqeux2g.png"),
    Channel("jiohotstar", "JioHotstar", 0xFFD52DFFL, "/ledoS6EgdjTNq8F1e6wubUQer18.png"),
    Channel("zee5", "ZEE5", 0xFFBC76FFL, "/uQvhdtB8skccsGHmvKi3y5bqBsX.png"),
    Channel("sony-liv", "Sony LIV", 0xFFEAB957L, "/coM4QWbmIOa0xJ5cGR9BRmoV25B.png"),
    Channel("apple-tv", "Apple TV", 0xFFDDDDEDL, "/9icYBfYFcwgCbky5VdGUIKJ4C5i.png"),
    Channel("disney-plus", "Disney+", 0xFF37D6DCL, "/5eZ872CghnHFLB1j8grszbrx0dx.png", region = "US"),
    Channel("hbo-max", "HBO Max", 0xFF7398FFL, "/skypuy7SXuugIQeYg0IglmzoKaS.png", region = "US"),
    Channel("crunchyroll", "Crunchyroll", 0xFFF47521L, "/uFL3c4Cq8M6WoLymlC5Y8bmGytV.png"),
    Channel("hulu", "Hulu", 0xFF1CE783L, "/44uAnmSqvA4yBOdbPWN8YgQHjWm.png", region = "US"),
    Channel("paramount-plus", "Paramount+", 0xFF368BFFL, "/4N4BMd0Mm0kHAmF7RZgL5lW3cwc.png", region = "US"),
    Channel("peacock", "Peacock", 0xFFFDDE80L, "/a1UIdq5BrkcAxnxcUhFsNbXnxeu.png", region = "US"),
    Channel("mubi", "MUBI", 0xFF739CF6L, "/k7iSlvgWzZuO4zU5PcBjhABMuia.png"),
    Channel("sun-nxt", "Sun NXT", 0xFFFA5C89L, "/1T9VcLknesOZZen9ZgLfcDdm5Ys.png"),
    Channel("aha", "aha", 0xFFFF6D25L, "/i8cMQ9Hw8oDcOO4rV6GYlO7VBDH.png"),
    Channel("hoichoi", "hoichoi", 0xFFF63E50L, "/8dgAD4EzQWMsyudVwWCFg19998L.png"),
    Channel("lionsgate-play", "Lionsgate Play", 0xFF66CCCCL, "/vvUYyCXlJMfKEo24vw4cEMavzvu.png"),
    Channel("discovery-plus", "discovery+", 0xFF6E9AFAL, "/tHseJEgZaUdVlLtBpOGmKPfzbQ8.png"),
)

/**
 * The first of each pair is sent to the API as the type; only "movie" keeps mediaType "movie",
 * while both "tv" and "anime" titles are stamped "tv".
 */
internal val TYPES = listOf("movie" to "Movies", "tv" to "Series", "anime" to "Anime")

/** The paged titles of one channel and type, for the phone and TV Channels screens. */
internal class ChannelPages(private val channel: Channel, private val type: String) {
    var items by mutableStateOf<List<CatalogTitle>>(emptyList())
    var loading by mutableStateOf(false)
    var unavailable by mutableStateOf(false)
    // page is the last page loaded; totalPages starts at 1 so the first loadMore passes the guard,
    // and loading stops once page reaches totalPages.
    private var page = 0
    private var totalPages = 1

    // Calls made while a load is running, or after the last page, return at once, so the several
    // effects that call this never fetch the same page twice.
    suspend fun loadMore() {
        if (loading || page >= totalPages) return
        loading = true; val next = page + 1
        runCatching { withContext(Dispatchers.IO) { Net.api.channel(channel.slug, channel.region, type, next) } }
            .onFailure { if (it is CancellationException) { loading = false; throw it } }
            .getOrNull()?.let { r ->
                items = (items + r.items.map { it.copy(mediaType = if (type == "movie") "movie" else "tv") }).distinctBy { it.id }
                // A reply with items but a reported total of 0 counts as one page, e.g. totalPages
                // 0 with 20 items gives 1, so page 1 ends loading; an empty reply with total 0
                // stops at once.
                totalPages = maxOf(r.totalPages, if (r.items.isNotEmpty()) 1 else 0)
                unavailable = r.unavailable
                page = next
            } ?: run { totalPages = page }
        loading = false
    }
}

@Composable
fun ChannelsScreen(topInset: Dp, onOpen: (CatalogTitle) -> Unit) {
    var channel by remember { mutableStateOf(CHANNELS.first()) }
    var type by remember { mutableStateOf("movie") }
    // Keyed on channel and type, so a switch discards the old list and paging position.
    val pages = remember(channel, type) { ChannelPages(channel, type) }
    // Reading the state here makes the screen recompose when loadMore changes it.
    val items = pages.items; val loading = pages.loading; val unavailable = pages.unavailable

    val grid = rememberLazyGridState()
    // Resets scroll for the new list before fetching its first page.
    LaunchedEffect(channel, type) { grid.scrollToItem(0); pages.loadMore() }
    // Prefetch near the end
    val nearEnd by remember { derivedStateOf {
        val last = grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        // totalItemsCount includes the header and spinner rows; with 30 titles plus the header it
        // is 31, so a last visible index of 25 or more counts as near the end, and an empty grid
        // also counts.
        last >= grid.layoutInfo.totalItemsCount - 6
    } }
    // Channel and type are keys so a switch retriggers loading even when nearEnd stays true; the
    // item count is one so a page that still leaves the end in view asks for the next.
    LaunchedEffect(nearEnd, channel, type, items.size) { if (nearEnd) pages.loadMore() }

    // topInset is added to the top padding so the header clears whatever sits above the screen.
    LazyVerticalGrid(
        GridCells.Fixed(3), state = grid,
        contentPadding = PaddingValues(start = 14.dp, top = 10.dp + topInset, end = 14.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp), horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header spans all three columns and scrolls away with the grid.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Selecting a tile changes channel, which re-keys pages and both effects.
                    items(CHANNELS) { c -> ChannelTile(c, c == channel) { channel = c } }
                }
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TYPES.forEach { (key, label) ->
                        val selected = key == type
                        Text(
                            label,
                            Modifier.clip(RoundedCornerShape(50)).clickable { type = key }.padding(horizontal = 14.dp, vertical = 6.dp),
                            color = if (selected) ink1 else ink3,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                        )
                    }
                }
            }
        }
        // Shown only when the server marks the channel unavailable and nothing was loaded.
        if (unavailable && items.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
            Text("${channel.name} is not available here", Modifier.padding(vertical = 24.dp), color = ink3, fontSize = 13.sp)
        }
        // The key joins mediaType and id; both are the same for every item within one
        // ChannelPages, so keys stay unique after the id dedup.
        items(items, key = { "${it.mediaType}:${it.id}" }) { t -> GridPoster(t, onOpen) }
        // A full-width spinner row is appended while a page is loading.
        if (loading) item(span = { GridItemSpan(maxLineSpan) }) {
            Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        }
    }
}

@Composable
internal fun ChannelTile(channel: Channel, selected: Boolean, onClick: () -> Unit) {
    // Fixed width keeps every tile the same size in the LazyRow.
    Column(Modifier.width(78.dp).clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(18.dp))
                .background(Brush.linearGradient(listOf(Color(channel.color).copy(alpha = .9f), Color(channel.color).copy(alpha = .45f))))
                .border(if (selected) 2.dp else 0.dp, if (selected) Color.White else Color.Transparent, RoundedCornerShape(18.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The logo path is joined to the TMDB image base at w185 width and cropped to fill the
            // rounded square.
            AsyncImage("https://image.tmdb.org/t/p/w185${channel.logo}", channel.name, Modifier.matchParentSize().clip(RoundedCornerShape(18.dp)), contentScale = ContentScale.Crop)
        }
        Spacer(Modifier.height(6.dp))
        // Long names are cut to one line with an ellipsis to fit the 78dp width.
        Text(channel.name, color = if (selected) ink1 else ink3, fontSize = 11.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
