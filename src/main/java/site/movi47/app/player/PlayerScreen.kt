/*
 * Runs one TV playback session. It fetches the stream list and the resume point, plays the first
 * stream that loads, and moves on to the next stream whenever one fails. Its state lives in
 * remembered Compose values that the effects, the key handler and the side panels all share. The
 * indices server and sub point into the stream list and its subtitles, and sub -1 means off. A 500
 * ms ticker feeds the seek bar and counts watch time and rebuffer time, which the analytics events
 * and progress saves report. Whether the overlay or a panel is open decides where focus goes, and
 * the overlay hides itself after a quiet spell while playing.
 */
package site.movi47.app.player

import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import site.movi47.app.data.Analytics
import site.movi47.app.data.Net
import site.movi47.app.data.Stream
import site.movi47.app.tv.SafeH
import site.movi47.app.tv.SafeV
import site.movi47.app.tv.TvButton
import site.movi47.app.tv.TvFocusBox
import site.movi47.app.tv.TvLoader
import site.movi47.app.tv.TvPanel
import site.movi47.app.ui.ink1
import site.movi47.app.ui.ink2
import site.movi47.app.ui.violetLight

/**
 * The TV player: video, an overlay with the seek bar and the panel buttons, and a side panel to pick
 * the server or the subtitles. Streams come from the server; a stream that fails moves to the next.
 */
@Composable
internal fun PlayerScreen(
    id: Int,
    type: String,
    season: Int?,
    episode: Int?,
    title: String,
    poster: String,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Created once for this composition and released in the first DisposableEffect's onDispose, so
    // it must not be used after the screen leaves.
    val controller = remember { PlayerController(context) }
    // Null while the fetch is pending (the loader shows); an empty list means the server had
    // nothing.
    var streams by remember { mutableStateOf<List<Stream>?>(null) }
    // The index of the stream being tried or played; load moves it forward as it walks the list.
    var server by remember { mutableIntStateOf(0) }
    // Kept across server switches, so the same index is tried against the new stream's subtitle
    // list.
    var sub by remember { mutableIntStateOf(-1) }
    // The server's resume point in ms. The first load starts here, and a failed stream with no
    // position of its own also falls back to it.
    var resume by remember { mutableLongStateOf(0L) }
    var error by remember { mutableStateOf<String?>(null) }
    var position by remember { mutableLongStateOf(0L) }
    var buffered by remember { mutableLongStateOf(0L) }
    // Holds null, "server" or "subtitles"; back closes an open panel before it leaves the player.
    val panel = remember { mutableStateOf<String?>(null) }
    val overlay = remember { mutableStateOf(true) }
    // The time of the last key in ms; any change relaunches the hide timer below.
    val lastKey = remember { mutableLongStateOf(0L) }
    val seekFlash = remember { mutableStateOf<String?>(null) }
    // Playback session figures for the analytics events.
    var started by remember { mutableStateOf(false) }
    // Counts playing time only, in 500 ms steps from the ticker.
    var watchMs by remember { mutableLongStateOf(0L) }
    // Counts moves into buffering after the first ready state of the current stream.
    var rebuffers by remember { mutableIntStateOf(0) }
    var rebufferMs by remember { mutableLongStateOf(0L) }
    val rootFocus = remember { FocusRequester() }
    val seekFocus = remember { FocusRequester() }
    val buttonsFocus = remember { FocusRequester() }

    // Null while the list is loading or when server is past its end.
    fun provider() = streams?.getOrNull(server)?.provider

    // Runs on a plain thread so the blocking network call stays off the main thread; the positions
    // are in whole seconds.
    fun saveProgress(positionSec: Long, durationSec: Long) = thread {
        Net.api.recordProgress(id, type, season, episode, positionSec, durationSec, title, poster, "")
    }

    // Plays the first stream from [first] on that loads, from [startMs]; an HLS stream this build
    // can't load throws here and counts as a failed server, like a player error.
    fun load(first: Int, startMs: Long) {
        // Callers reach load only after streams has been set, so the non-null assertion holds.
        val list = streams!!
        for (i in first until list.size) {
            val s = list[i]
            // Set before trying this stream, so error events name its provider and a fresh
            // playStart fires once it is ready.
            server = i
            started = false
            // The interceptor's headers must be in place before prepare, because the media
            // requests start from it.
            Net.playbackHeaders.set(s)
            // getOrNull gives null for sub -1 or for an index past this stream's list, so the item
            // then carries no subtitle.
            val subtitle = s.subtitles.getOrNull(sub)?.let {
                // Any URL containing ".srt" is treated as SubRip, anything else as WebVTT; e.g.
                // ".../en.srt?t=1" is SubRip.
                MediaItem.SubtitleConfiguration.Builder(Uri.parse(it.url))
                    .setMimeType(if (it.url.contains(".srt")) MimeTypes.APPLICATION_SUBRIP else MimeTypes.TEXT_VTT)
                    .setLanguage(it.lang).setLabel(it.label).setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()
            }
            // Non-HLS items pass a null MIME type, which leaves ExoPlayer to infer the format from
            // the URI.
            val item = MediaItem.Builder().setUri(s.url)
                .setMimeType(if (s.isHls) MimeTypes.APPLICATION_M3U8 else null)
                .setSubtitleConfigurations(listOfNotNull(subtitle))
                .build()
            try {
                controller.player.setMediaItem(item, startMs)
                controller.player.prepare()
                controller.player.play()
                // A failure that happens after this point arrives later through onPlayerError
                // rather than through this loop.
                return
            } catch (e: IllegalStateException) {
                // The reported reason is the cause's class name, or "load_failed" when the
                // exception has no cause.
                Analytics.playError(id, type, season, episode, s.provider, e.cause?.javaClass?.simpleName ?: "load_failed")
            }
        }
        // Reached when every stream from first onward threw, or when first is already past the end
        // (e.g. an error on the last server).
        error = "This title can't be played right now."
    }

    DisposableEffect(controller) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                // The started flag makes playStart fire once per loaded stream; load resets it for
                // each new attempt.
                if (state == Player.STATE_READY && !started) {
                    started = true
                    Analytics.playStart(id, type, season, episode, title, provider(), controller.player.currentPosition)
                }
                // Buffering before the first ready state is start-up, not a rebuffer.
                if (state == Player.STATE_BUFFERING && started) rebuffers++
            }

            // The next server continues from where this one stopped, or from the resume point.
            override fun onPlayerError(e: PlaybackException) {
                Analytics.playError(id, type, season, episode, provider(), e.errorCodeName)
                // E.g. server 1 failing at 754,000 ms retries server 2 from 754,000; a failure at
                // position 0 uses resume instead.
                load(server + 1, controller.player.currentPosition.takeIf { it > 0 } ?: resume)
            }
        }
        controller.player.addListener(listener)
        // After release the controller's player is unusable, which is why the progress effect
        // below must run first.
        onDispose { controller.player.release() }
    }
    // Disposed before the player is released, so it still reads the last position.
    DisposableEffect(controller) {
        // The final progress save and the completion event come from this one callback, with watch
        // time reported in whole seconds.
        ProgressDisposable(controller) { p, d ->
            saveProgress(p, d)
            Analytics.playComplete(id, type, season, episode, title, provider(), watchMs / 1000, d, rebuffers, rebufferMs)
        }
    }

    LaunchedEffect(Unit) {
        // A failed stream fetch becomes an empty list, which later shows "No streams found".
        val (list, startMs) = withContext(Dispatchers.IO) {
            runCatching { Net.api.streams(type, id, season, episode).streams }.getOrDefault(emptyList()) to
                Net.api.resumeMs(id, type, season, episode)
        }
        resume = startMs
        streams = list
    }
    // Started from the composition, so the player is driven from its own (main) thread.
    LaunchedEffect(streams) {
        val list = streams ?: return@LaunchedEffect
        // An empty list shows the message; otherwise playback starts at server 0 from the resume
        // point.
        if (list.isEmpty()) error = "No streams found for this title." else load(0, resume)
    }

    // The seek bar's clock; every 30 s of playback the progress is saved and a heartbeat sent.
    LaunchedEffect(controller) {
        // The loop stops when the screen leaves composition, because delay throws on cancellation.
        while (true) {
            delay(500)
            val p = controller.player
            position = p.currentPosition
            buffered = p.bufferedPosition
            if (p.isPlaying) {
                // Because watchMs only grows in 500 ms steps while playing, the modulo hits on
                // every 60th playing tick: 30,000, 60,000 and so on.
                watchMs += 500
                if (watchMs % 30_000 == 0L) {
                    Analytics.playHeartbeat(id, type, season, episode, provider())
                    // Saves only once the length is known; e.g. 754,321 ms is sent as 754 s.
                    if (controller.duration > 0) saveProgress(p.currentPosition / 1000, controller.duration / 1000)
                }
            }
            // Stall time is counted to a 500 ms granularity, and only after playback has first
            // become ready.
            if (started && p.playbackState == Player.STATE_BUFFERING) rebufferMs += 500
        }
    }

    // Focus goes to the seek bar while the overlay is up, else to the screen, which takes the keys.
    LaunchedEffect(overlay.value, panel.value) {
        if (panel.value == null) {
            // While a panel is open neither target is focused, because the panel requests focus
            // for its own selected row.
            if (overlay.value) requestFocusAfterDelay(seekFocus) else rootFocus.requestFocus()
        }
    }
    // The overlay hides 5 s after the last key while playing with no panel open.
    LaunchedEffect(overlay.value, lastKey.longValue, panel.value) {
        if (overlay.value && panel.value == null) {
            // A new key changes lastKey and relaunches this effect, cancelling the pending delay;
            // a paused player keeps the overlay up.
            delay(5000)
            if (controller.player.isPlaying) overlay.value = false
        }
    }
    LaunchedEffect(seekFlash.value) {
        // A new flash text cancels the old timer, so the text clears 800 ms after the last change.
        delay(800)
        seekFlash.value = null
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent(TvPlayerKeyHandler(controller, onBack, panel, lastKey, overlay, seekFlash))
            .focusRequester(rootFocus)
            .focusable(),
    ) {
        // The built-in controls are off because this screen draws its own overlay over the video.
        AndroidView(
            factory = { PlayerView(it).apply { useController = false; player = controller.player } },
            modifier = Modifier.fillMaxSize(),
        )
        if (streams == null) TvLoader()
        error?.let {
            Text(it, color = ink1, fontSize = 20.sp, modifier = Modifier.align(Alignment.Center))
        }
        seekFlash.value?.let {
            Text(it, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.TopCenter).padding(top = SafeV))
        }
        if (overlay.value) {
            Column(
                Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                    .padding(horizontal = SafeH, vertical = SafeV),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // E.g. season 2, episode 5 gives "  ·  S2 · E5"; a movie gets no suffix.
                val episodeLabel = if (season != null && episode != null) "  ·  S$season · E$episode" else ""
                Text(title + episodeLabel, color = ink1, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // A scrub key re-shows the overlay and restarts its timer, and Down moves focus to
                // the Servers button.
                SeekBar(controller, position, buffered, seekFocus, { show(overlay, lastKey) }, { buttonsFocus.requestFocus() })
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TvButton("Servers", requester = buttonsFocus) { panel.value = "server" }
                    TvButton("Subtitles") { panel.value = "subtitles" }
                }
            }
        }
        val list = streams
        when {
            // No panel can show until the stream list is known.
            list == null -> {}
            panel.value == "server" -> SidePanel(
                "Servers",
                list.mapIndexed { i, s -> listOf(s.name, s.quality).filter { it.isNotBlank() }.joinToString(" · ") to (i == server) },
                server,
            ) { i ->
                panel.value = null
                // Choosing the current server only closes the panel; another server reloads from
                // the live position and falls through to later servers if it throws.
                if (i != server) load(i, controller.player.currentPosition)
            }
            panel.value == "subtitles" -> {
                // The subtitle choices belong to the currently loaded server.
                val subs = list[server].subtitles
                // Row 0 is "Off", so each row sits at sub + 1; e.g. sub -1 selects row 0 and sub 2
                // selects row 3. A track without a label shows its language.
                SidePanel("Subtitles", listOf("Off" to (sub < 0)) + subs.mapIndexed { i, s -> (s.label ?: s.lang) to (i == sub) }, sub + 1) { i ->
                    panel.value = null
                    // Maps the row back to sub: row 0 gives -1 (off), row 3 gives 2.
                    sub = i - 1
                    // Reloading the same server at the live position is how the new subtitle
                    // configuration takes effect.
                    load(server, controller.player.currentPosition)
                }
            }
        }
    }
}

/** The seek bar: played and buffered bars with the time, scrubbed by [SeekBarKeyListener]. */
@Composable
private fun SeekBar(
    controller: PlayerController,
    position: Long,
    buffered: Long,
    focus: FocusRequester,
    onActive: () -> Unit,
    onDown: () -> Unit,
) {
    // Both values are shared with SeekBarKeyListener; a non-null scrub is a pending target that
    // the bar shows in place of the live position.
    val repeat = remember { mutableIntStateOf(0) }
    val scrub = remember { mutableStateOf<Long?>(null) }
    var focused by remember { mutableStateOf(false) }
    // The duration stays negative until the media's length is known.
    val dur = controller.duration
    // The bar's thickness animates from 4 to 8 while it has focus.
    val height = animateFloatAsState(if (focused) 8f else 4f, label = "seek")
    // E.g. 300,000 of 1,200,000 ms gives 0.25; an unknown length gives 0, so both bars stay empty.
    fun fraction(ms: Long) = if (dur > 0) (ms.toFloat() / dur).coerceIn(0f, 1f) else 0f
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        BoxWithConstraints(
            Modifier
                .fillMaxWidth()
                .height(20.dp)
                .focusRequester(focus)
                .onFocusChanged { focused = it.isFocused }
                .onKeyEvent(SeekBarKeyListener(controller, onActive, onDown, repeat, scrub, dur))
                .focusable(),
            contentAlignment = Alignment.CenterStart,
        ) {
            SeekBarBars(fraction(buffered), fraction(scrub.value ?: position), focused, height)
        }
        // Shows 0:00 as the total while the length is unknown.
        Text("${clock(scrub.value ?: position)} / ${clock(dur.coerceAtLeast(0))}", color = ink2, fontSize = 14.sp)
    }
}

/** e.g. 3,725,000 ms gives "1:02:05", 95,000 gives "1:35". */
private fun clock(ms: Long): String {
    // Only whole seconds count: 95,999 ms still gives "1:35", and minutes are not padded below an
    // hour.
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}

/** A side panel of [PanelRow]s; the selected row takes focus when it opens. */
@Composable
private fun SidePanel(heading: String, items: List<Pair<String, Boolean>>, selIdx: Int, act: (Int) -> Unit) {
    // Only the row at selIdx receives this requester, through PanelItemContent.
    val firstSel = remember { FocusRequester() }
    // Keyed on the heading, so focus is requested again when the panel switches between Servers
    // and Subtitles, not on every recomposition.
    LaunchedEffect(heading) { requestFocusAfterDelay(firstSel) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterEnd) {
        Column(Modifier.width(360.dp).fillMaxHeight().background(TvPanel).padding(24.dp)) {
            Text(heading, color = ink1, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            LazyColumn(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Rows are keyed by their index and all share one content type.
                items(items.size, PanelItemKey({ i, _ -> i }, items), PanelItemContentType(items)) { i ->
                    PanelItemContent(items, selIdx, firstSel, act, i)
                }
            }
        }
    }
}

/** One choice in a side panel; the chosen one is marked. */
@Composable
internal fun PanelRow(label: String, selected: Boolean, focus: FocusRequester?, onClick: () -> Unit) {
    TvFocusBox(Modifier.fillMaxWidth(), focusScale = 1.02f, requester = focus, onClick = onClick) { focused ->
        Row(
            Modifier
                .fillMaxWidth()
                .background(if (focused) Color.White.copy(alpha = 0.12f) else Color.Transparent)
                .padding(horizontal = 16.dp, vertical = 12.dp),
        ) {
            // The chosen row gets a check-mark prefix and the violet colour; the focused row gets
            // the light background above.
            Text(if (selected) "✓  $label" else label, color = if (selected) violetLight else ink1, fontSize = 16.sp)
        }
    }
}
