/*
 * Compose screens for browsing a catalog, a Discover page of horizontal rails, an account page and
 * a saved-titles list. GridScreen and MyListScreen fetch on the IO dispatcher inside a
 * LaunchedEffect and keep the results in remembered state. They show Loader until the fetch ends,
 * then lay out a three-column grid whose first cell spans the full width as a header.
 * DiscoverScreen loads the DISCOVER_RAILS keys one after another into a state map, so each rail
 * appears once its data arrives. AccountScreen reads SessionState.user to decide between the
 * sign-in button and the sign-out row.
 */
package site.movi47.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.Net
import site.movi47.app.data.SessionState
import site.movi47.app.data.WatchlistItem
import site.movi47.app.tv.loadWatchlist
import site.movi47.app.tv.signOutAndClearSession

/**
 * Each triple holds the key passed to loadRail and onSeeAll, a small uppercase label, and the rail
 * title; the list order sets both the load order and the display order.
 */
private val DISCOVER_RAILS = listOf(
    Triple("trending", "WHAT EVERYONE IS WATCHING", "Trending Now"),
    Triple("new-releases", "FRESH THIS MONTH", "New Releases"),
    Triple("top-rated", "THE CULTURE, RANKED", "Top Rated"),
    Triple("action", "HIGH OCTANE", "Action"),
    Triple("comedy", "LAUGH OUT LOUD", "Comedy"),
    Triple("horror", "AFTER DARK", "Horror"),
    Triple("korean", "K-WAVE", "Korean"),
    Triple("bollywood", "MASALA & MELODY", "Bollywood"),
    Triple("kids", "FUN FOR EVERYONE", "Kids"),
)

/* ── Movies / TV grid ── */
@Composable
fun GridScreen(heading: String, sectionKey: String, topInset: Dp, onOpen: (CatalogTitle) -> Unit) {
    var titles by remember { mutableStateOf<List<CatalogTitle>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Keyed on sectionKey, so switching sections cancels the running fetch and starts a new one.
    LaunchedEffect(sectionKey) {
        try {
            val resp = withContext(Dispatchers.IO) { loadCatalog() }
            val list = resp.sections[sectionKey]
            // When the requested section is missing or empty, every section is flattened and
            // filtered: "tv" keeps only isTv titles, any other key keeps only non-TV ones. With
            // sectionKey "films" absent, all non-TV titles from all sections appear, and a title
            // listed in two sections appears twice.
            titles = if (!list.isNullOrEmpty()) list
            else resp.sections.values.flatten().filter {
                if (sectionKey == "tv") it.isTv else !it.isTv
            }
        } catch (_: Exception) {
            // On failure titles keeps its previous value, which is empty on first load, so the
            // grid shows only the header and the error text.
            failed = true
        } finally { loading = false }
    }
    // Returns early so nothing else is composed until the finally block clears loading, which it
    // does on success and on failure alike.
    if (loading) { Loader(); return }
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 8.dp + topInset, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // maxLineSpan makes the header take all three columns instead of one cell.
        item(span = { GridItemSpan(maxLineSpan) }) { GridHeader(heading) }
        if (failed) item(span = { GridItemSpan(maxLineSpan) }) { Text("Couldn't load titles.", Modifier.padding(vertical = 24.dp), color = ink3, fontSize = 13.sp) }
        items(titles) { GridPoster(it, onOpen) }
    }
}

@Composable
internal fun GridPoster(t: CatalogTitle, onOpen: (CatalogTitle) -> Unit) {
    // The whole tile, image and caption together, is the click target.
    Column(Modifier.clickable { onOpen(t) }) {
        // Falls back to the backdrop when the poster is blank; both are cropped to a 2:3 portrait
        // box, and surface1 shows while loading or when neither URL is usable.
        AsyncImage(
            model = t.poster.ifBlank { t.backdrop },
            contentDescription = t.title,
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(11.dp)).background(surface1),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(6.dp))
        // One line with ellipsis keeps every tile the same height, so grid rows stay aligned.
        Text(t.title, color = ink1, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/* ── Discover ── */
@Composable
fun DiscoverScreen(topInset: Dp, onOpen: (CatalogTitle) -> Unit, onSeeAll: (String, String) -> Unit) {
    // A snapshot state map, so each assignment below triggers recomposition and the rail is added
    // to the LazyColumn as soon as it loads.
    val rails = remember { mutableStateMapOf<String, List<CatalogTitle>>() }
    LaunchedEffect(Unit) {
        // Rails load sequentially in list order. A failing rail is skipped silently and never gets
        // an entry, but the loads after it still run.
        DISCOVER_RAILS.forEach { (key, _, _) ->
            try { rails[key] = withContext(Dispatchers.IO) { loadRail(key) }.items } catch (_: Exception) {}
        }
    }
    LazyColumn(contentPadding = PaddingValues(top = 8.dp + topInset, bottom = 28.dp)) {
        item { DiscoverHeader() }
        // Rails with no entry or an empty list are omitted. Keying items by rail key keeps the
        // state of rails already shown when new ones are inserted above or below them.
        DISCOVER_RAILS.forEach { (k, l, t) ->
            val list = rails[k]
            // See all reports the rail key together with its display title.
            if (!list.isNullOrEmpty()) item(key = k) { RailSeeAll(l, t, list, onOpen) { onSeeAll(k, t) } }
        }
    }
}

@Composable
private fun RailSeeAll(label: String, title: String, items: List<CatalogTitle>, onOpen: (CatalogTitle) -> Unit, onSeeAll: () -> Unit) {
    Column(Modifier.padding(top = 22.dp)) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 12.dp), verticalAlignment = Alignment.Bottom) {
            Column(Modifier.weight(1f)) {
                Text(label, color = ink3, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                Text(title, color = ink1, fontSize = 22.sp, fontFamily = titleSerif)
            }
            Text("See all ›", color = violet, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.clickable(onClick = onSeeAll))
        }
        // The fixed 112 dp width, combined with GridPoster's 2:3 ratio, gives each poster a height
        // of about 168 dp.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) { items(items) { Box(Modifier.width(112.dp)) { GridPoster(it, onOpen) } } }
    }
}

/* ── Account ── */
@Composable
fun AccountScreen(topInset: Dp, onAuth: () -> Unit, onMyList: () -> Unit) {
    // A null user is treated as a guest throughout this screen.
    val user = SessionState.user
    val scope = rememberCoroutineScope()
    Column(
        Modifier.fillMaxSize().padding(start = 20.dp, end = 20.dp, top = 20.dp + topInset),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(84.dp).clip(RoundedCornerShape(24.dp)).background(AvatarGradient),
            contentAlignment = Alignment.Center,
        ) { Icon(Icons.Rounded.Person, null, Modifier.size(44.dp), tint = Color(0xFF241F2E)) }
        Spacer(Modifier.height(14.dp))
        // The name falls back to the part of the email before the first "@", then to "Guest" when
        // there is no user.
        Text(user?.name ?: user?.email?.substringBefore("@") ?: "Guest", color = ink1, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
        Text(user?.email ?: "Sign in to sync your list and progress", color = ink3, fontSize = 13.sp)
        Spacer(Modifier.height(22.dp))

        // Only guests get the sign-in button; the sign-out row further down is shown only to
        // signed-in users, so exactly one of the two appears.
        if (user == null) {
            Row(
                Modifier.fillMaxWidth().height(50.dp)
                    .clip(RoundedCornerShape(10.dp)).background(AvatarGradient)
                    .clickable(onClick = onAuth),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
            ) { Text("Sign in / Create account", color = Color(0xFF241F2E), fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            Spacer(Modifier.height(16.dp))
        }

        // Shown to guests and signed-in users alike.
        AccountRow("My List", Icons.Rounded.Person, onMyList)
        // plan row (static)
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(surface1).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Movi47 Ultra", color = ink1, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text("4K · Dolby Vision", color = ink3, fontSize = 11.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        if (user != null) {
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(surface1)
                    .clickable { scope.launch { signOutAndClearSession() } }.padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { Text("Sign out", color = coral, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
        }
    }
}

@Composable
private fun AccountRow(title: String, icon: ImageVector, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(surface1)
            .clickable(onClick = onClick).padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, Modifier.size(20.dp), tint = ink2)
        Spacer(Modifier.width(12.dp))
        Text(title, color = ink1, fontSize = 14.sp)
    }
    // AccountRow adds its own trailing gap, so rows placed one after another are spaced without
    // extra spacers from the caller.
    Spacer(Modifier.height(10.dp))
}

/* ── My List ── */
@Composable
fun MyListScreen(topInset: Dp, onBack: () -> Unit, onOpen: (CatalogTitle) -> Unit) {
    var items by remember { mutableStateOf<List<WatchlistItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        // Errors are swallowed, so a failed load leaves the list empty and shows MyListEmpty, just
        // like a watchlist that really is empty.
        try { items = withContext(Dispatchers.IO) { loadWatchlist() } } catch (_: Exception) {} finally { loading = false }
    }
    if (loading) { Loader(); return }
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 8.dp + topInset, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(span = { GridItemSpan(maxLineSpan) }) { MyListHeader(onBack) }
        if (items.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { MyListEmpty() }
        // When the list is empty this adds no cells, so only the header and the empty-state cell
        // remain.
        items(items) { WatchlistCard(it, onOpen) }
    }
}

/**
 * Called only inside withContext(Dispatchers.IO) in GridScreen.
 */
private fun loadCatalog() = Net.api.catalog()

/**
 * Passes the same second argument, 1, for every rail key.
 */
private fun loadRail(key: String) = Net.api.category(key, 1)
