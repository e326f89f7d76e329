package site.movi47.app.tv

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.FamilyRestroom
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Fingerprint
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RocketLaunch
import androidx.compose.material.icons.rounded.SentimentVerySatisfied
import androidx.compose.material.icons.rounded.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.Net
import site.movi47.app.data.ProgressItem
import site.movi47.app.data.SessionState
import site.movi47.app.ui.CHANNELS
import site.movi47.app.ui.Channel
import site.movi47.app.ui.ChannelPages
import site.movi47.app.ui.TYPES
import site.movi47.app.ui.ink2
import site.movi47.app.ui.ink3
import site.movi47.app.ui.violetLight

/** Discover's mood entries; each opens the category grid of its slug. Colours are ARGB. */
internal val MOODS = listOf(
    Mood("action", "Adrenaline", Icons.Rounded.Bolt, 0xFFDB2777L, 0xFF7C2D12L),
    Mood("comedy", "Feel good", Icons.Rounded.SentimentVerySatisfied, 0xFFF59E0BL, 0xFFB45309L),
    Mood("horror", "After dark", Icons.Rounded.DarkMode, 0xFF4C1D95L, 0xFF111827L),
    Mood("sci-fi", "Other worlds", Icons.Rounded.RocketLaunch, 0xFF2563EBL, 0xFF312E81L),
    Mood("thriller", "Edge of your seat", Icons.Rounded.Whatshot, 0xFFDC2626L, 0xFF450A0AL),
    Mood("drama", "Big feelings", Icons.Rounded.Favorite, 0xFFE11D48L, 0xFF6D28D9L),
    Mood("mystery", "Whodunit", Icons.Rounded.Fingerprint, 0xFF0F766EL, 0xFF1E3A8AL),
    Mood("family", "Family night", Icons.Rounded.FamilyRestroom, 0xFF16A34AL, 0xFF0E7490L),
)

/** A titled row of the browse column: the heading over a horizontal list built by [lazyRowContent]. */
@Composable
internal fun RowBlock(eyebrow: String, title: String, lazyRowContent: LazyListScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 22.dp)) {
        RowHeading(eyebrow, title)
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(18.dp),
            contentPadding = PaddingValues(top = 6.dp, end = SafeH, bottom = 10.dp),
            content = lazyRowContent,
        )
    }
}

/** Scrolls the browse column so that the item keyed [key] (a row's spec key, or "continue") sits at the top. */
internal fun snapTo(listState: LazyListState, scope: CoroutineScope, key: String) {
    // The focused card's row is on screen, so its item is among the visible ones. A jump, not an animation:
    // the card's own bring-into-view scroll, which starts after this, would cancel an animated one.
    val index = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.key == key }?.index ?: return
    scope.launch { listState.scrollToItem(index) }
}

/**
 * The hero: the current title's art and text, Play and More info. It moves on to the next title
 * every 8 s while [autoAdvance] (focus is not down in the rows).
 */
@Composable
internal fun HeroCarousel(
    titles: List<CatalogTitle>,
    eyebrow: String,
    first: FocusRequester,
    autoAdvance: Boolean,
    onFocus: () -> Unit,
    onOpen: (CatalogTitle) -> Unit,
    onPlay: (Int, String, Int?, Int?, String, String) -> Unit,
) {
    var index by remember(titles) { mutableIntStateOf(0) }
    val t = titles[index % titles.size]
    LaunchedEffect(titles, index, autoAdvance) {
        if (!autoAdvance) return@LaunchedEffect
        delay(8000)
        index = (index + 1) % titles.size
    }
    Box(Modifier.fillMaxWidth().padding(end = SafeH).height(440.dp).clip(RoundedCornerShape(22.dp))) {
        Crossfade(t, Modifier.fillMaxSize(), tween(450), label = "hero", content = TvBrowseSingletons.heroImage)
        Box(Modifier.fillMaxSize().background(
            Brush.horizontalGradient(0f to TvBg.copy(alpha = 0.92f), 0.6f to TvBg.copy(alpha = 0.4f), 1f to Color.Transparent)))
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth(0.6f).padding(start = 32.dp, bottom = 26.dp)) {
            Text(eyebrow, color = violetLight, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
            Spacer(Modifier.height(8.dp))
            AnimatedContent(
                t, label = "heroText",
                transitionSpec = { fadeIn(tween(300)) togetherWith fadeOut(tween(200)) },
                content = TvBrowseSingletons.heroText,
            )
            Spacer(Modifier.height(18.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Series start at S1 E1, as on the detail page; movies pass no season or episode.
                TvButton("Play", Icons.Rounded.PlayArrow, highlighted = true, requester = first, onFocus = onFocus) {
                    if (t.isTv) onPlay(t.id, t.mediaType, 1, 1, t.title, t.poster)
                    else onPlay(t.id, t.mediaType, null, null, t.title, t.poster)
                }
                TvButton("More info", Icons.Rounded.Info, onFocus = onFocus) { onOpen(t) }
            }
            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                titles.indices.forEach { i ->
                    Box(Modifier.size(if (i == index) 18.dp else 6.dp, 6.dp).clip(CircleShape)
                        .then(if (i == index) Modifier.background(BrandFill) else Modifier.background(Color.White.copy(alpha = 0.3f))))
                }
            }
        }
    }
}

/**
 * The browse column shared by Home, Discover, Movies and Series: the top slot (header or hero),
 * the continue row when there is progress, then one row per spec, each shown once its titles load.
 * A focused card sets the ambient backdrop behind the column.
 */
@Composable
private fun BrowseColumn(
    rows: List<RowSpec>,
    hero: List<CatalogTitle>,
    heroEyebrow: String,
    onOpen: (TvRoute) -> Any?,
    onPlay: (Int, String, Int?, Int?, String, String) -> Unit,
    header: (@Composable (FocusRequester) -> Unit)? = null,
    progress: List<ProgressItem> = emptyList(),
) {
    val list = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val ambient = remember { mutableStateOf("") }
    val first = remember { FocusRequester() }
    val open: (CatalogTitle) -> Unit = remember(onOpen) { { t -> onOpen(TvRoute.Detail(t.id, t.mediaType)) } }
    val loaded = remember(rows) { mutableStateMapOf<String, List<CatalogTitle>>() }
    val inRows: State<Boolean> = remember { derivedStateOf { list.firstVisibleItemIndex > 0 } }
    // Rows load one after another; each shows as soon as it lands, a failed one stays hidden.
    LaunchedEffect(rows) {
        rows.forEach { spec ->
            runCatching { withContext(Dispatchers.IO) { spec.load() } }.getOrNull()?.let { loaded[spec.key] = it }
        }
    }
    // Focus the top slot once there is something in it.
    val ready = header != null || hero.isNotEmpty()
    LaunchedEffect(ready) { if (ready) requestFocusAfterDelay(first) }
    Box(Modifier.fillMaxSize().background(TvBg)) {
        Crossfade(ambient.value, Modifier.fillMaxSize(), tween(450), label = "ambient", content = TvBrowseSingletons.ambientBackdrop)
        LazyColumn(
            state = list,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = SafeH, top = SafeV, bottom = 60.dp),
        ) {
            browseScaffoldTopItem(header, first, hero, heroEyebrow, scope, list, open, onPlay, inRows)
            if (progress.isNotEmpty()) item(key = "continue") { ContinueRowBlock(progress, list, scope, onPlay, ambient)(this) }
            rows.forEach { spec ->
                val titles = loaded[spec.key]
                if (!titles.isNullOrEmpty()) item(key = spec.key) {
                    RowContentBlock(spec, titles, list, scope, open, ambient)(this)
                }
            }
        }
    }
}

/** Home: the hero carousel of the catalog's hero titles, Continue watching when signed in, then the HOME rows. */
@Composable
fun TvHomeScreen(onOpen: (TvRoute) -> Any?, onPlay: (Int, String, Int?, Int?, String, String) -> Unit) {
    var hero by remember { mutableStateOf(emptyList<CatalogTitle>()) }
    var progress by remember { mutableStateOf(emptyList<ProgressItem>()) }
    val user = SessionState.user
    val resumeTick = LocalResumeTick.current
    LaunchedEffect(Unit) {
        hero = runCatching { withContext(Dispatchers.IO) { catalog() }.hero }.getOrElse { emptyList() }
    }
    // Reloaded on sign-in/out and on each resume, so a title just watched shows up.
    LaunchedEffect(user, resumeTick) {
        progress = if (user == null) emptyList() else withContext(Dispatchers.IO) { tvHomeProgressFeed() }.items
    }
    BrowseColumn(TvRows.HOME, hero, "TONIGHT ON MOVI47", onOpen, onPlay, progress = progress)
}

/** Discover: the mood entries (each opens its category), then the DISCOVER rows. */
@Composable
fun TvDiscoverScreen(
    onOpen: (TvRoute) -> Any?,
    onPlay: (Int, String, Int?, Int?, String, String) -> Unit,
    onCategory: (String, String) -> Unit,
) {
    val header: @Composable (FocusRequester) -> Unit = remember(onCategory) { { first -> MoodHeader(first, onCategory) } }
    BrowseColumn(TvRows.DISCOVER, emptyList(), "", onOpen, onPlay, header = header)
}

@Composable
private fun MoodHeader(first: FocusRequester, onCategory: (String, String) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 6.dp)) {
        RowHeading("WHAT ARE YOU IN THE MOOD FOR?", "Discover")
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            contentPadding = PaddingValues(top = 6.dp, end = SafeH, bottom = 10.dp),
        ) {
            itemsIndexed(MOODS, key = { _, m -> m.slug }) { i, mood ->
                TvFocusBox(
                    modifier = Modifier.size(176.dp, 96.dp),
                    requester = if (i == 0) first else null,
                    onClick = remember(onCategory, mood) { MoodCategoryAction(onCategory, mood) },
                ) {
                    Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(Color(mood.startColor), Color(mood.endColor)))).padding(14.dp)) {
                        Icon(mood.icon, null, tint = Color.White, modifier = Modifier.size(26.dp))
                        Text(mood.label, Modifier.align(Alignment.BottomStart), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** Movies and Series: the first row's leading titles as the hero, then the rows. */
@Composable
fun TvRowsScreen(
    rows: List<RowSpec>,
    onOpen: (TvRoute) -> Any?,
    onPlay: (Int, String, Int?, Int?, String, String) -> Unit,
) {
    var hero by remember(rows) { mutableStateOf(emptyList<CatalogTitle>()) }
    LaunchedEffect(rows) {
        hero = runCatching { withContext(Dispatchers.IO) { rows.first().load() } }.getOrElse { emptyList() }.take(5)
    }
    BrowseColumn(rows, hero, rows.first().eyebrow, onOpen, onPlay)
}

/** Poster grid; a card opens its detail route through [onOpen]; without a [header] the first card takes [first]. */
@Composable
internal fun PosterGrid(
    items: List<CatalogTitle>,
    state: LazyGridState,
    first: FocusRequester,
    onOpen: (TvRoute) -> Any?,
    header: (@Composable () -> Unit)? = null,
) {
    val open: (CatalogTitle) -> Unit = remember(onOpen) { { t -> onOpen(TvRoute.Detail(t.id, t.mediaType)) } }
    LazyVerticalGrid(
        columns = GridCells.Adaptive(128.dp),
        state = state,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = SafeH, top = 12.dp, end = SafeH, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        if (header != null) item(span = { GridItemSpan(maxLineSpan) }) { header() }
        items(
            count = items.size,
            key = PosterGridKey({ "${it.mediaType}:${it.id}" }, items),
            contentType = PosterGridContentType(PosterGridNoContentType, items),
        ) { PosterGridItemContent(items, items, header, first, open)(this, it) }
    }
}

/** True once the last visible cell is within 6 of the end (an empty grid counts). */
@Composable
private fun nearEnd(grid: LazyGridState): State<Boolean> = remember(grid) {
    derivedStateOf {
        val last = grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        last >= grid.layoutInfo.totalItemsCount - 6
    }
}

/** Anime tab and Category route: a paged grid of the category, fetching the next page near the end. */
@Composable
fun TvCategoryGrid(slug: String, label: String, eyebrow: String, onBack: (TvRoute) -> Any?) {
    var items by remember(slug) { mutableStateOf(emptyList<CatalogTitle>()) }
    var page by remember(slug) { mutableIntStateOf(0) }
    var totalPages by remember(slug) { mutableIntStateOf(1) }
    var loading by remember(slug) { mutableStateOf(false) }
    val grid = rememberLazyGridState()
    val first = remember { FocusRequester() }
    suspend fun loadMore() {
        // No overlapping loads, and none past the last page; a failed page ends paging, while a
        // cancelled one (the grid scrolled away mid-fetch) only frees the flag.
        if (loading || page >= totalPages) return
        loading = true; val next = page + 1
        runCatching { withContext(Dispatchers.IO) { Net.api.category(slug, next) } }
            .onFailure { if (it is CancellationException) { loading = false; throw it } }.getOrNull()?.let { r ->
            items = (items + r.items).distinctBy { "${it.mediaType}:${it.id}" }
            totalPages = r.totalPages
            page = next
        } ?: run { totalPages = page }
        loading = false
    }
    val near by nearEnd(grid)
    // Keyed on the count too, so a page that still leaves the grid near its end fetches the next.
    LaunchedEffect(slug, near, items.size) { if (near) loadMore() }
    LaunchedEffect(slug, items.isNotEmpty()) { if (items.isNotEmpty()) requestFocusAfterDelay(first) }
    Column(Modifier.fillMaxSize().background(TvBg).padding(top = SafeV)) {
        Box(Modifier.padding(start = SafeH)) { RowHeading(eyebrow, label) }
        if (items.isEmpty() && loading) TvLoader()
        else PosterGrid(items, grid, first, onBack)
    }
}

/** My List: the signed-in user's watchlist as a poster grid, or the empty state (also a guest's). */
@Composable
fun TvMyList(onOpen: (TvRoute) -> Any?) {
    val user = SessionState.user
    val resumeTick = LocalResumeTick.current
    var items by remember { mutableStateOf<List<CatalogTitle>?>(null) }
    val grid = rememberLazyGridState()
    val first = remember { FocusRequester() }
    LaunchedEffect(user, resumeTick) {
        items = if (user == null) emptyList() else withContext(Dispatchers.IO) { tvMyListWatchlist() }.map {
            CatalogTitle(id = it.idInt, mediaType = it.mediaType, title = it.title ?: "", poster = it.poster ?: "")
        }
    }
    LaunchedEffect(items.isNullOrEmpty()) { if (!items.isNullOrEmpty()) requestFocusAfterDelay(first) }
    Column(Modifier.fillMaxSize().background(TvBg).padding(top = SafeV)) {
        Box(Modifier.padding(start = SafeH)) { RowHeading("SAVED FOR LATER", "My List") }
        val list = items
        when {
            list == null -> TvLoader()
            list.isEmpty() -> Column(Modifier.padding(start = SafeH, top = 24.dp)) {
                Text("Nothing saved yet", color = ink2, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                Text("Sign in on the Account tab, then press My List on any title to keep it here.", color = ink3, fontSize = 13.sp)
            }
            else -> PosterGrid(list, grid, first, onOpen)
        }
    }
}

/** Channels: the channel row, the Movies/Series/Anime labels, then a paged grid of that channel's titles. */
@Composable
fun TvChannelsScreen(onOpen: (TvRoute) -> Any?) {
    val channelState = remember { mutableStateOf<Channel?>(CHANNELS.first()) }
    val typeState = remember { mutableStateOf("movie") }
    val channel = channelState.value ?: CHANNELS.first()
    val type = typeState.value
    // Keyed on channel and type, so a switch starts again from page 1.
    val pages = remember(channel, type) { ChannelPages(channel, type) }
    val items = pages.items; val unavailable = pages.unavailable
    val grid = rememberLazyGridState()
    val firstCh = remember { FocusRequester() }
    val firstPoster = remember { FocusRequester() }
    val near by nearEnd(grid)
    LaunchedEffect(channel, type, near, items.size) { if (near) pages.loadMore() }
    LaunchedEffect(Unit) { requestFocusAfterDelay(firstCh) }
    Box(Modifier.fillMaxSize().background(TvBg).padding(top = SafeV)) {
        PosterGrid(items, grid, firstPoster, onOpen, header = {
            Column {
                RowHeading("EVERY STREAMER, ONE PLACE", "Channels")
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    contentPadding = PaddingValues(top = 8.dp, end = SafeH, bottom = 6.dp),
                ) {
                    items(
                        count = CHANNELS.size,
                        key = ChannelKey({ _, ch -> ch.slug }, CHANNELS),
                        contentType = ChannelNoContentType(CHANNELS),
                    ) { TvChannelItem(CHANNELS, channelState, firstCh)(this, it) }
                }
                Spacer(Modifier.height(14.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    TYPES.forEach { (key, label) ->
                        TvFocusBox(shape = RoundedCornerShape(50), onClick = { typeState.value = key }) { focused ->
                            ChannelLabelContent(key, typeState, label)(this, focused)
                        }
                    }
                }
                if (unavailable && items.isEmpty()) {
                    Text("${channel.name} is not available here", Modifier.padding(top = 20.dp), color = ink3, fontSize = 13.sp)
                }
            }
        })
    }
}
