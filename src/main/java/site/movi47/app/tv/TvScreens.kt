/*
 * Builds the TV screens for search, account sign-in and title details, plus a text field and a
 * season chip that they share, all steered by D-pad focus. The search screen reads and writes the
 * query held in SearchMemory and reloads results each time it changes. The account screen picks
 * its panel from SessionState.user, and its sign-in form hands its own State objects to signInOk.
 * The detail screen loads the title first, then progress and the watchlist, and only after that
 * lets its season effect fetch episodes, because that effect waits for details to be set.
 */
package site.movi47.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Login
import androidx.compose.material.icons.rounded.Logout
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import site.movi47.app.data.Analytics
import site.movi47.app.data.CatalogTitle
import site.movi47.app.data.EpisodeRef
import site.movi47.app.data.ProgressItem
import site.movi47.app.data.SessionState
import site.movi47.app.data.TitleDetails
import site.movi47.app.ui.Movi47Badge
import site.movi47.app.ui.Movi47Wordmark
import site.movi47.app.ui.coral
import site.movi47.app.ui.ink1
import site.movi47.app.ui.ink2
import site.movi47.app.ui.ink3
import site.movi47.app.ui.titleSerif
import site.movi47.app.ui.violetLight

/** Single-line text field with D-pad focus navigation. */
@Composable
fun TvField(
    value: String, onChange: (String) -> Unit, placeholder: String, icon: ImageVector,
    secret: Boolean = false, type: KeyboardType = KeyboardType.Text,
    ime: ImeAction = ImeAction.Done, focusRequester: FocusRequester? = null,
    onDone: () -> Unit = {}, modifier: Modifier = Modifier,
    downTarget: FocusRequester? = null,
) {
    // Set from onFocusChanged, and it drives the background, border width, border brush and icon
    // tint below.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(16.dp)
    // Up/Down leave the field; Down goes to downTarget when one is given.
    val focusManager = LocalFocusManager.current
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown) {
                    // The result of this when says whether the key is consumed; false lets the
                    // event go on to the text field, so Left/Right still move the cursor and every
                    // other key reaches the field.
                    when (e.key) {
                        Key.DirectionDown -> {
                            // Down reports the key consumed only if the focus request succeeds. If
                            // requestFocus throws, as it can when the requester is attached to
                            // nothing (say, a search with no posters yet), isSuccess is false and
                            // the key passes on.
                            if (downTarget != null) runCatching { downTarget.requestFocus() }.isSuccess
                            else focusManager.moveFocus(FocusDirection.Down)
                        }
                        // Up never has a fixed target, so the result is whatever moveFocus reports
                        // about whether focus actually moved.
                        Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Up)
                        else -> false
                    }
                } else false
            }
            .clip(shape)
            .background(if (focused) Color(0xFF221A33) else Color.White.copy(alpha = 0.07f))
            .border(if (focused) 2.dp else 1.dp, if (focused) BrandRim else SolidColor(Color.White.copy(alpha = 0.14f)), shape)
            .padding(horizontal = 18.dp, vertical = 14.dp),
        singleLine = true,
        textStyle = TextStyle(color = ink1, fontSize = 17.sp),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = type, imeAction = ime),
        keyboardActions = KeyboardActions(onAny = { onDone() }),
        cursorBrush = SolidColor(violetLight),
        decorationBox = { inner ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon turns violet while the field has focus, matching the brighter border.
                Icon(icon, null, tint = if (focused) violetLight else ink3, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(12.dp))
                Box {
                    // The placeholder sits under the inner text in the same Box and shows only
                    // while the value is empty, so it vanishes on the first typed character.
                    if (value.isEmpty()) Text(placeholder, color = ink3, fontSize = 17.sp)
                    inner()
                }
            }
        },
    )
}

/** Search screen: a query field above a poster grid. */
@Composable
fun TvSearchScreen(onOpen: (CatalogTitle) -> Any?) {
    // The query lives in SearchMemory so it survives leaving and returning to this screen.
    var results by remember { mutableStateOf(emptyList<CatalogTitle>()) }
    // True only while a request is in flight; it has priority over every other status line below.
    var searching by remember { mutableStateOf(false) }
    // The field and the first poster each get a requester, so focus can jump between them in both
    // directions.
    val field = remember { FocusRequester() }
    val firstPoster = remember { FocusRequester() }
    // Keyed on the query, so each edit cancels the running effect; delay(450) therefore acts as a
    // debounce. Typing "ab" and then "abc" within 450 ms cancels the first run before it searches,
    // so only "abc" is logged and fetched.
    LaunchedEffect(SearchMemory.query) {
        val q = SearchMemory.query.trim()
        // The length check uses the trimmed query: " a " trims to "a" (length 1) and clears
        // results at once, with no delay and no request.
        if (q.length < 2) { results = emptyList(); return@LaunchedEffect }
        delay(450)
        searching = true
        Analytics.search(q)
        // Any failure from the request gives an empty list, which the status text below then
        // reports as no titles found.
        results = runCatching { withContext(Dispatchers.IO) { searchTitles(SearchMemory) }.items }.getOrElse { emptyList() }
        searching = false
    }
    // The short delay gives the field time to attach its requester; runCatching covers the case
    // where it still isn't attached.
    LaunchedEffect(Unit) { delay(150); runCatching { field.requestFocus() } }

    LazyVerticalGrid(
        columns = GridCells.Fixed(6),
        modifier = Modifier.fillMaxSize().background(TvBg),
        contentPadding = PaddingValues(start = SafeH - 16.dp, top = SafeV, end = SafeH, bottom = 40.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        // The header spans all six columns, so it forms its own row above the poster grid.
        item(span = { GridItemSpan(maxLineSpan) }) {
            Column {
                Text("SEARCH", color = violetLight, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                Text("Find anything", color = ink1, fontSize = 24.sp, fontFamily = titleSerif)
                Spacer(Modifier.height(12.dp))
                // Search/Done on the keyboard and D-pad Down on the field both go to the first
                // poster, which is attached only when results exist.
                TvField(SearchMemory.query, { SearchMemory.query = it }, "Search movies and shows…", Icons.Rounded.Search,
                    type = KeyboardType.Text, ime = ImeAction.Search, focusRequester = field,
                    onDone = { runCatching { firstPoster.requestFocus() } }, downTarget = firstPoster,
                    modifier = Modifier.width(760.dp))
                Spacer(Modifier.height(8.dp))
                // Cases are checked in order. With query "ab" and no results, the second case
                // shows "No titles found". With query "a", the third case shows the hint instead,
                // because the length test fails.
                when {
                    searching -> Text("Searching…", color = ink3, fontSize = 13.sp)
                    SearchMemory.query.trim().length >= 2 && results.isEmpty() -> Text("No titles found.", color = ink3, fontSize = 13.sp)
                    results.isEmpty() -> Text("Results appear as you type (2+ letters)", color = ink3, fontSize = 13.sp)
                    else -> Text("${results.size} RESULTS", color = ink3, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
                }
                Spacer(Modifier.height(6.dp))
            }
        }
        // The key joins media type and id, so a movie and a show that share a numeric id stay
        // separate items.
        items(results, key = { "${it.mediaType}:${it.id}" }) { t ->
            PosterCard(t.poster.ifBlank { t.backdrop }, t.title, width = 162.dp,
                requester = if (results.firstOrNull() == t) firstPoster else null,
                onClick = { onOpen(t) })
        }
    }
}

/** Account screen: the profile when signed in, otherwise an email/password sign-in form. */
@Composable
fun TvAccountScreen() {
    val scope = rememberCoroutineScope()
    // A non-null user selects the profile panel; null shows the sign-in form.
    val user = SessionState.user
    Box(Modifier.fillMaxSize().background(TvBg)) {
        // A second full-size layer draws a soft radial tint over the flat background.
        Box(Modifier.fillMaxSize().background(Brush.radialGradient(listOf(Color(0x332D1B4E), Color.Transparent), radius = 900f)))
        Row(
            Modifier.fillMaxSize().padding(start = SafeH, top = SafeV, end = SafeH),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Brand panel
            Column(Modifier.weight(1f)) {
                Movi47Badge(64.dp); Spacer(Modifier.height(18.dp)); Movi47Wordmark(34.sp)
                Spacer(Modifier.height(10.dp)); Text("Your cinema, on the big screen.", color = ink2, fontSize = 16.sp)
                Spacer(Modifier.height(16.dp))
                listOf("Continue watching syncs with your phone and cinema.example",
                    "My List follows you to every screen",
                    "No account? Create one free at cinema.example").forEach {
                    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(6.dp).clip(CircleShape).background(BrandFill))
                        Spacer(Modifier.width(10.dp)); Text(it, color = ink3, fontSize = 13.sp)
                    }
                }
            }
            // Account panel
            Column(Modifier.width(380.dp).clip(RoundedCornerShape(24.dp)).background(TvPanel).padding(28.dp)) {
                if (user != null) {
                    Text("SIGNED IN", color = violetLight, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
                    Spacer(Modifier.height(10.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(52.dp).clip(CircleShape).background(BrandFill), contentAlignment = Alignment.Center) {
                            // With a non-blank image the avatar shows it cropped. Otherwise it
                            // shows one uppercase letter from name, then email, then "M"; for
                            // example, name "ria" gives "R".
                            if (!user.image.isNullOrBlank())
                                AsyncImage(user.image, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            else Text((user.name ?: user.email ?: "M").take(1).uppercase(), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                        }
                        Spacer(Modifier.width(14.dp))
                        Column {
                            // A missing name falls back to a generic label and a missing email to
                            // an empty line, and both lines are cut to one line with an ellipsis.
                            Text(user.name ?: "Movi47 member", color = ink1, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(user.email ?: "", color = ink3, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    Spacer(Modifier.height(26.dp))
                    val signOutF = remember { FocusRequester() }
                    // Sign-out runs in this screen's coroutine scope, so it is cancelled if the
                    // screen leaves composition.
                    TvButton("Sign out", Icons.Rounded.Logout, requester = signOutF, onClick = { scope.launch { signOutAndClearSession() } })
                } else {
                    SignInForm()
                }
            }
        }
    }
}

/**
 * Email/password form. It keeps the remembered State holders beside their delegated vars because
 * signInOk takes the States themselves rather than the strings.
 */
@Composable
private fun SignInForm() {
    val scope = rememberCoroutineScope()
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passState = remember { mutableStateOf("") }
    var pass by passState
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val emailF = remember { FocusRequester() }
    val passF = remember { FocusRequester() }
    val signInF = remember { FocusRequester() }

    fun submit() {
        // The busy guard drops repeat presses while a sign-in is running, so only one request is
        // in flight.
        if (busy) return
        // Blank fields stop here with a message and never reach the network.
        if (email.isBlank() || pass.isBlank()) { error = "Enter your email and password."; return }
        // The old error is cleared at the start of each attempt, so a stale message never shows
        // next to a new result.
        busy = true; error = null
        scope.launch {
            // The credential check runs on the IO dispatcher; the coroutine then resumes on the UI
            // side to update busy and error.
            val ok = withContext(Dispatchers.IO) { signInOk(emailState, passState) }
            busy = false
            if (ok) {
                // The session is refreshed only on success; a failed check leaves it untouched and
                // shows the mismatch message.
                SessionState.refresh()
            } else {
                error = "That email and password didn't match. Use the same account as on cinema.example."
            }
        }
    }

    Text("SIGN IN", color = violetLight, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
    Spacer(Modifier.height(6.dp)); Text("Welcome back", color = ink1, fontSize = 24.sp, fontFamily = titleSerif)
    Spacer(Modifier.height(18.dp))
    // Next on the email field moves focus to the password field, and Done on the password field
    // moves it to the Sign in button, so the form can be filled without the D-pad.
    TvField(email, { email = it }, "Email", Icons.Rounded.Email, type = KeyboardType.Email,
        ime = ImeAction.Next, focusRequester = emailF, onDone = { runCatching { passF.requestFocus() } },
        modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(12.dp))
    TvField(pass, { pass = it }, "Password", Icons.Rounded.Lock, secret = true,
        type = KeyboardType.Password, focusRequester = passF,
        onDone = { runCatching { signInF.requestFocus() } },
        modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(18.dp))
    // The label changes while busy, and submit ignores presses until the request finishes.
    TvButton(if (busy) "Signing in…" else "Sign in", Icons.Rounded.Login, highlighted = true,
        requester = signInF, onClick = { submit() })
    // The spacer and message exist only while an error is set.
    error?.let { Spacer(Modifier.height(12.dp)); Text(it, color = coral, fontSize = 13.sp) }
    Spacer(Modifier.height(14.dp))
    Text("Forgot your password? Reset it at cinema.example/forgot", color = ink3, fontSize = 12.sp)
    // Email gets the first focus after a short delay so its requester is attached first.
    LaunchedEffect(Unit) { delay(150); runCatching { emailF.requestFocus() } }
}

/** Title details with seasons, episodes and recommendations. */
@Composable
fun TvDetailScreen(id: Int, type: String, onOpen: (CatalogTitle) -> Any?, onPlay: (Int, String, Int?, Int?, String, String) -> Unit) {
    val scope = rememberCoroutineScope()
    var details by remember { mutableStateOf<TitleDetails?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Season starts at 1 and may be replaced by the saved progress season once details load.
    val seasonState = remember { mutableIntStateOf(1) }
    var season by seasonState
    // Episodes, list membership and resume are kept as State objects because child composables
    // receive and change them directly.
    val episodesState = remember { mutableStateOf<List<EpisodeRef>>(emptyList()) }
    var episodes by episodesState
    val inListState = remember { mutableStateOf(false) }
    var inList by inListState
    val resumeState = remember { mutableStateOf<ProgressItem?>(null) }
    var resume by resumeState
    val playF = remember { FocusRequester() }

    // Loads in order: details, then saved progress, then the watchlist. A failed details load only
    // sets failed and skips the rest.
    LaunchedEffect(id, type) {
        val d = runCatching { withContext(Dispatchers.IO) { loadDetails(id, type) }.details }.getOrNull()
        if (d == null) { failed = true; return@LaunchedEffect }
        details = d; episodes = d.episodes
        // The resume entry is the first progress item whose id and media type both match this
        // title.
        resume = withContext(Dispatchers.IO) { loadProgress() }.items
            .firstOrNull { it.idInt == id && it.mediaType == type }
        // A positive resume season on a TV title moves the selector there; for example, a resume
        // at season 3 sets season to 3, which the next effect then loads.
        resume?.season?.let { if (it > 0 && d.isTv) season = it }
        inList = withContext(Dispatchers.IO) { loadWatchlist() }.any { it.idInt == id && it.mediaType == type }
    }
    // Keyed on season and the details id. It first runs while details is still null and returns,
    // then runs again once details arrive and on every season change.
    LaunchedEffect(season, details?.id) {
        val d = details ?: return@LaunchedEffect
        if (!d.isTv) return@LaunchedEffect
        // A failed or empty season load keeps the episodes already shown rather than clearing
        // them.
        episodes = runCatching { withContext(Dispatchers.IO) { loadSeason(id, type, seasonState) }.details?.episodes }
            .getOrNull() ?: episodes
    }
    val listState = rememberLazyListState()
    // Once details are loaded (and on every resume tick), focus the Play button
    // and scroll back to the top.
    val resumeTick = LocalResumeTick.current
    // Re-runs when details first appear and on every resume tick. It waits 250 ms so the Play
    // button is composed, focuses it, then scrolls to the top 60 ms later.
    LaunchedEffect(details != null, resumeTick) {
        if (details == null) return@LaunchedEffect
        delay(250)
        runCatching { playF.requestFocus() }
        delay(60); listState.scrollToItem(0)
    }

    when {
        // Failure is checked first, so the error text wins even though details stay null.
        failed -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Couldn't load this title. Press BACK and try again.", color = ink2, fontSize = 16.sp)
        }
        details == null -> TvLoader()
        else -> {
            // details is non-null here because the branch before caught null.
            val d = details!!
            // The backdrop falls back to the poster when blank and is passed down so the child
            // sections use the same image.
            val backdrop = d.backdrop.ifBlank { d.poster }
            Box(Modifier.fillMaxSize()) {
                CinemaBackdrop(backdrop)
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = SafeH, top = SafeV + 20.dp, end = SafeH, bottom = 48.dp),
                ) {
                    item { TvDetailItemContent(d, playF, scope, listState, onPlay, id, type, backdrop, resumeState, inListState) }
                    // The seasons and episodes section appears only for TV titles that have at
                    // least one season.
                    if (d.isTv && d.seasons.isNotEmpty()) item { SeasonsAndEpisodesItem(d, backdrop, onPlay, id, type, seasonState, episodesState, resumeState) }
                    // TvDetailRecommendations returns a value that is then called with this item's
                    // scope, and the row is shown only when recommendations exist.
                    if (d.recommendations.isNotEmpty()) item { TvDetailRecommendations(d, onOpen)(this) }
                }
            }
        }
    }
}

/** Pill-shaped season selector. */
@Composable
internal fun SeasonChip(label: String, selected: Boolean, onClick: () -> Unit) {
    // Background priority is focused, then selected, then idle, so the brand fill shows on
    // whichever chip has focus. Text is white when focused or selected.
    TvFocusBox(shape = RoundedCornerShape(50), focusScale = 1.05f, onClick = onClick) { f ->
        Box(Modifier.background(if (f) BrandFill else if (selected) SolidColor(Color.White.copy(alpha = 0.18f)) else SolidColor(Color.White.copy(alpha = 0.07f)))
            .padding(horizontal = 20.dp, vertical = 10.dp)) {
            Text(label, color = if (f || selected) Color.White else ink2, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
