/*
 * Two Compose screens for short dramas: a three-column poster grid that pages through a catalogue
 * filtered by language, and a full-screen vertical pager that plays one drama's episodes. Each
 * screen fetches pages from Net.api on the IO dispatcher through a local suspend loader, guarded
 * by loading and hasMore flags, and drops duplicates before appending. The grid hands a tapped
 * drama to onOpen. The reel screen takes a seoKey, title and episode total, owns one ExoPlayer for
 * its whole lifetime, and points that player at whichever page the pager settles on. Scrolling
 * near the end of either list starts the next fetch.
 */
package site.movi47.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import site.movi47.app.data.Net
import site.movi47.app.data.ShortDrama
import site.movi47.app.data.ShortEpisode

/** Language filter chips for the ShortsTV grid: query value to label; "" is "For You". */
private val SHORT_LANGS = listOf(
  "" to "For You",
  "Hindi" to "Hindi",
  "English" to "English",
  "Tamil" to "Tamil",
  "Telugu" to "Telugu",
  "Bengali" to "Bengali",
  "Kannada" to "Kannada",
  "Malayalam" to "Malayalam",
  "Indonesian" to "Indonesian",
)

/** ShortsTV browse grid: language filter chips with infinite scroll. Grid cells are vertical posters. */
@Composable
fun ShortsScreen(topInset: Dp, onOpen: (ShortDrama) -> Unit) {
  // lang holds the selected chip's query value. The paging state below is all keyed on it, so
  // picking a new chip discards the old list, page counter and flags, and paging starts again from
  // page 1.
  var lang by remember { mutableStateOf("") }
  var shorts by remember(lang) { mutableStateOf<List<ShortDrama>>(emptyList()) }
  var page by remember(lang) { mutableIntStateOf(0) }
  var hasMore by remember(lang) { mutableStateOf(true) }
  var loading by remember(lang) { mutableStateOf(false) }
  val gridState = rememberLazyGridState()

  // Fetches page + 1 for the current filter and appends it. The loading guard keeps the two
  // effects below from running requests that overlap, and page only advances after a successful
  // fetch.
  suspend fun load() {
    if (loading || !hasMore) return
    loading = true
    // Any failure becomes null and turns hasMore off, so paging stops for this filter until the
    // filter changes again. A cancelled effect (scrolled away mid-fetch) only frees the flag, so the
    // next near-end check asks for the page again.
    val res = runCatching { withContext(Dispatchers.IO) { Net.api.shorts(lang, page + 1) } }
      .onFailure { if (it is CancellationException) { loading = false; throw it } }.getOrNull()
    if (res != null) {
      // Merge page after page, de-duping by key.
      val seen = HashSet<String>()
      // Because the old list comes first, an item repeated on a later page keeps its first
      // position: pages [A, B] and then [B, C] give [A, B, C].
      shorts = (shorts + res.items).filter { seen.add(it.seoKey) }
      // An empty page also ends paging even when the response says there is more, so a reply that
      // keeps reporting hasMore with no items cannot keep triggering fetches.
      hasMore = res.hasMore && res.items.isNotEmpty()
      page += 1
    } else hasMore = false
    loading = false
  }

  // Reset scroll + reload when the filter changes.
  LaunchedEffect(lang) { gridState.scrollToItem(0); load() }

  // True when the last visible index is within six of the total item count, and that count
  // includes the chip row and any loading or empty row. With 30 posters plus the chip row (31
  // items), it turns true once index 25 is visible. A nearly empty grid is true at once.
  val nearEnd by remember { derivedStateOf {
    val last = gridState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
    last >= gridState.layoutInfo.totalItemsCount - 6
  }}
  // lang is a key so a filter change restarts this check against the fresh, empty list; the list
  // size is one so a page that still leaves the end in view asks for the next.
  LaunchedEffect(nearEnd, lang, shorts.size) { if (nearEnd) load() }

  // Three fixed columns. topInset is added to the top padding so the chip row starts below the
  // inset the caller passes in.
  LazyVerticalGrid(
    columns = GridCells.Fixed(3),
    state = gridState,
    contentPadding = PaddingValues(start = 14.dp, end = 14.dp, top = 10.dp + topInset, bottom = 28.dp),
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    // Language filter chips: a full-width first row inside the grid.
    item(span = { GridItemSpan(maxLineSpan) }) {
      // The chip row scrolls sideways on its own, separate from the grid's vertical scroll.
      Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
      ) {
        SHORT_LANGS.forEach { (key, label) ->
          val selected = lang == key
          // Tapping the chip that is already selected assigns an equal string, which changes no
          // state, so nothing resets or reloads.
          Text(
            label,
            color = if (selected) Color.White else ink2,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier
              .clip(RoundedCornerShape(999.dp))
              .background(if (selected) violet else Color.White.copy(alpha = 0.08f))
              .clickable { lang = key }
              .padding(horizontal = 14.dp, vertical = 7.dp),
          )
        }
      }
    }

    // The lazy grid needs unique item keys and throws on a repeated one, which is why the merge in
    // load() drops duplicate seoKeys.
    items(shorts, key = { it.seoKey }) { s ->
      Column(
        Modifier
          .clickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = null,
          ) { onOpen(s) },
      ) {
        // A 3:4 poster frame whose panel2 background shows until the cover loads, or stays if it
        // never does.
        Box(
          Modifier
            .fillMaxWidth()
            .aspectRatio(3f / 4f)
            .clip(RoundedCornerShape(12.dp))
            .background(panel2),
        ) {
          AsyncImage(
            model = s.cover,
            contentDescription = s.title,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
          )
          // The gradient darkens from 35% of the height down to the bottom so the white labels
          // laid over it stay readable.
          Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0.35f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.7f))))
          // No language badge is drawn when the language is blank.
          if (s.language.isNotBlank()) {
            Pill(
              text = s.language,
              modifier = Modifier.align(Alignment.TopStart).padding(6.dp),
              bg = Color.Black.copy(alpha = 0.5f),
              color = Color.White,
              fontSize = 10,
            )
          }
          Column(Modifier.align(Alignment.BottomStart).padding(6.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
              Icon(Icons.Rounded.PlayArrow, null, Modifier.size(14.dp), tint = Color.White)
              Spacer(Modifier.width(2.dp))
              Text("Watch", color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold)
            }
            // freeEpisodes may be null, in which case totalEpisode is shown instead.
            val eps = s.freeEpisodes ?: s.totalEpisode
            // Zero hides the badge even when the other count is larger: freeEpisodes 0 with
            // totalEpisode 12 shows nothing, because ?: only falls back on null.
            if (eps > 0) {
              Text(
                "$eps Eps", color = violetGlow, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(violetDeep)
                  .padding(horizontal = 4.dp, vertical = 1.dp),
              )
            }
          }
        }
        Spacer(Modifier.height(5.dp))
        Text(
          s.title, color = ink1, fontSize = 11.sp, lineHeight = 15.sp,
          maxLines = 2, overflow = TextOverflow.Ellipsis,
        )
      }
    }
    // The loading row adds one grid item while a fetch is running.
    if (loading) item(span = { GridItemSpan(maxLineSpan) }) { LoadingItem() }
    // The empty row only appears when no fetch is in flight, so it covers both a filter with no
    // results and a first page that failed.
    if (!loading && shorts.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { EmptyItem() }
  }
}

/** Full-screen vertical reel for one short drama: episodes autoplay back-to-back,
 *  swipe up/down to change episode, tap to pause. */
@OptIn(UnstableApi::class)
@Composable
fun ShortsReelScreen(seoKey: String, title: String, total: Int, onBack: () -> Unit) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  // Episodes sit in a snapshot state list that is appended to in place, so the pager's page count
  // and the effects keyed on episodes.size see each batch as soon as it lands.
  val episodes = remember { mutableStateListOf<ShortEpisode>() }
  var hasMore by remember { mutableStateOf(true) }
  var loading by remember { mutableStateOf(false) }

  // Asks for the range that starts right after the episodes already held. With 12 loaded, from is
  // 13 and the upper bound is 24.
  suspend fun loadMore() {
    if (loading || !hasMore) return
    loading = true
    val from = episodes.size + 1
    val res = runCatching { withContext(Dispatchers.IO) { Net.api.shortEpisodes(seoKey, from, from + 11) } }
      .onFailure { if (it is CancellationException) { loading = false; throw it } }.getOrNull()
    if (res != null) {
      // De-dup by miniId so an episode already in the list is not added twice.
      val fresh = res.items.filter { r -> episodes.none { it.miniId == r.miniId } }
      episodes.addAll(fresh)
      // As in the grid, an empty batch ends paging whatever hasMore says.
      hasMore = res.hasMore && res.items.isNotEmpty()
    } else hasMore = false
    loading = false
  }

  // A single player is built once per screen and reused for every page. With repeat off, it stops
  // at the end of an episode, which lets the listener below move on to the next page.
  val player = remember {
    ExoPlayer.Builder(ctx).build().apply { repeatMode = Player.REPEAT_MODE_OFF; playWhenReady = true }
  }
  // Releasing on dispose frees the player when the screen leaves composition, and nothing may use
  // it after that.
  DisposableEffect(Unit) { onDispose { player.release() } }

  // The first batch is fetched when the screen opens, and the spinner below shows until it
  // arrives.
  LaunchedEffect(seoKey) { loadMore() }
  var playing by remember { mutableStateOf(true) }
  var showIcon by remember { mutableStateOf(false) }

  // The pager reports at least one page so it can exist before any episode arrives. The
  // episodes-empty branch below keeps that placeholder page from ever rendering.
  val pagerState = rememberPagerState(pageCount = { episodes.size.coerceAtLeast(1) })

  // Load the playable episode on settle; prefetch the next batch as we near the end.
  LaunchedEffect(pagerState.settledPage, episodes.size) {
    // Runs again when the pager settles on a new page or the list grows. If the settled index has
    // no episode yet, it does nothing.
    val ep = episodes.getOrNull(pagerState.settledPage) ?: return@LaunchedEffect
    // Prefetches once within three of the end: with 12 episodes, settling on index 9 asks for the
    // next batch.
    if (pagerState.settledPage >= episodes.size - 3) loadMore()
    // Locked or URL-less episodes stop the player, so sound from the previous page does not carry
    // on behind the lock screen.
    if (!ep.locked && ep.url.isNotBlank()) {
      player.setMediaItem(MediaItem.fromUri(ep.url))
      player.prepare()
      player.play()
      playing = true
    } else {
      player.stop()
    }
  }
  // Auto-advance: when an episode ends, scroll to the next one.
  DisposableEffect(player) {
    val l = object : Player.Listener {
      override fun onPlaybackStateChanged(state: Int) {
        // The bound check stops the auto-advance at the last loaded episode instead of scrolling
        // past the end of the list.
        if (state == Player.STATE_ENDED && pagerState.currentPage + 1 < episodes.size) {
          scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) }
        }
      }

      override fun onIsPlayingChanged(isPlaying: Boolean) {
        // Mirrors the player's real state, so the centre icon also reflects pauses that the player
        // makes itself, not only taps.
        playing = isPlaying
      }
    }
    player.addListener(l)
    onDispose { player.removeListener(l) }
  }
  // Briefly show the center paused/playing icon after a tap, then hide.
  LaunchedEffect(showIcon) { if (showIcon) { kotlinx.coroutines.delay(700); showIcon = false } }

  Box(Modifier.fillMaxSize().background(Color.Black)) {
    when {
      // Before the first batch arrives, a spinner shows while loading and the message shows
      // otherwise. The message covers both a failed fetch and a drama with no episodes.
      episodes.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        if (loading) CircularProgressIndicator(color = violet) else Text("Couldn't load this drama.", color = ink2)
      }
      else -> {
        // One neighbour on each side is composed so its poster is ready during a swipe. Only the
        // settled page hosts a PlayerView.
        VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize(), beyondViewportPageCount = 1) { page ->
          val ep = episodes[page]
          Box(
            Modifier.fillMaxSize().clickable(
              interactionSource = remember { MutableInteractionSource() },
              indication = null,
            ) {
              // Tapping any page toggles the one shared player. Setting showIcon to true restarts
              // the hide timer only when it was false, because that effect is keyed on its value.
              if (player.isPlaying) player.pause() else player.play()
              showIcon = true
            },
          ) {
            // Poster behind the player (shows while loading / locked).
            AsyncImage(model = ep.cover, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // Live player for the current page only.
            if (page == pagerState.settledPage && !ep.locked) {
              // The view is created when this page becomes the settled one and is attached to the
              // shared player on each update. Leaving the page disposes the view but not the
              // player.
              AndroidView(
                factory = { c -> PlayerView(c).apply {
                  // ZOOM fills the screen by cropping the video. The transparent shutter lets the
                  // poster show through until the first frame is drawn.
                  useController = false; resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                  setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                } },
                update = { it.player = player },
                modifier = Modifier.fillMaxSize(),
              )
            }
            // Locked episodes get a dark overlay over the poster, and no player view is placed on
            // them.
            if (ep.locked) Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.72f)), contentAlignment = Alignment.Center) {
              Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Icons.Rounded.Lock, null, Modifier.size(44.dp), tint = violetLight)
                Spacer(Modifier.height(10.dp))
                Text("Episode ${ep.ep} is locked", color = ink1, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("Free episodes play here — more are added often.", color = ink2, fontSize = 13.sp)
              }
            }
            // Bottom info: title and episode over a darkening gradient.
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to Color.Black.copy(alpha = 0.5f), 0.18f to Color.Transparent, 0.7f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.75f))))
            Column(
              Modifier.align(Alignment.BottomStart).padding(start = 18.dp, top = 0.dp, end = 80.dp, bottom = 36.dp),
            ) {
              Text(
                title,
                color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.ExtraBold,
                overflow = TextOverflow.Ellipsis, maxLines = 2,
              )
              Spacer(Modifier.height(4.dp))
              Text(
                "Episode ${ep.ep}" + if (total > 0) " of $total" else "",
                color = ink2, fontSize = 13.sp,
              )
            }
          }
        }
        // Brief center pause/play indicator on tap.
        AnimatedVisibility(visible = showIcon, modifier = Modifier.align(Alignment.Center), enter = fadeIn(), exit = fadeOut()) {
          Box(Modifier.size(78.dp).clip(RoundedCornerShape(999.dp)).background(Color.Black.copy(alpha = 0.45f)), contentAlignment = Alignment.Center) {
            // Shows PlayArrow while playing is true and Pause otherwise. After a tap it shows the
            // new state once the listener has updated playing.
            Icon(if (playing) Icons.Rounded.PlayArrow else Icons.Rounded.Pause, null, Modifier.size(42.dp), tint = Color.White)
          }
        }
      }
    }
    // Back button + branding over the reel.
    Row(Modifier.statusBarsPadding().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
      // A round, semi-transparent back button that calls onBack and draws over every page.
      Box(Modifier.size(40.dp).clip(RoundedCornerShape(999.dp)).background(Color.Black.copy(alpha = 0.4f)).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.ArrowBack, "Back", Modifier.size(22.dp), tint = Color.White)
      }
      Spacer(Modifier.width(10.dp))
      Text("ShortsTV", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
    // Reel progress bar: current episode's playback position.
    var frac by remember { mutableFloatStateOf(0f) }
    // Polls the player every 250 ms until the effect is cancelled when the screen leaves
    // composition. Before the media is ready, duration is unknown and comes back negative, so the
    // bar reads 0. At 15 s into a 60 s episode, the bar reads 0.25.
    LaunchedEffect(Unit) {
      while (true) {
        val dur = player.duration
        frac = if (dur > 0) (player.currentPosition.toFloat() / dur).coerceIn(0f, 1f) else 0f
        kotlinx.coroutines.delay(250)
      }
    }
    Box(Modifier.align(Alignment.BottomStart).fillMaxWidth().navigationBarsPadding().height(2.dp).background(Color.White.copy(alpha = 0.18f))) {
      // The inner bar takes frac of the track's width, so 0.25 fills a quarter of it.
      Box(Modifier.fillMaxWidth(frac).fillMaxHeight().background(violet))
    }
  }
}
