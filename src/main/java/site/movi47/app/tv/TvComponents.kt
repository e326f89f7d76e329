/*
 * Shared building blocks for the TV screens: colour and margin constants, focus-driven cards and
 * buttons, a collapsible navigation rail, a full-screen backdrop, a loader and a metadata text
 * helper. TvFocusBox keeps its own focused flag from onFocusChanged and drives a scale animation,
 * glow shadow and gradient ring from it, then hands the flag to its content; BackdropCard and
 * PosterCard are built on it. TvButton, MenuToggle and RailItem repeat the same local
 * focused-state pattern on a Row. NavRail works out its expanded state from pinning, focus inside
 * it and pointer hover, and sends D-pad entry to the active tab's FocusRequester.
 */
package site.movi47.app.tv

import androidx.compose.animation.Crossfade
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.MenuOpen
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import site.movi47.app.ui.Movi47Badge
import site.movi47.app.ui.Movi47Wordmark
import site.movi47.app.ui.iconGradientColors
import site.movi47.app.ui.ink1
import site.movi47.app.ui.ink2
import site.movi47.app.ui.ink3
import site.movi47.app.ui.surface1
import site.movi47.app.ui.titleSerif
import site.movi47.app.ui.violet
import site.movi47.app.ui.violetLight

/**
 * Base screen colour; CinemaBackdrop paints it under the artwork and fades its scrims into it.
 */
val TvBg = Color(0xFF07060C)

/**
 * Composition local that reads 0 wherever no provider supplies a value.
 */
val LocalResumeTick = compositionLocalOf { 0 }

val TvPanel = Color(0xFF141120)

/** Gradient used for the focus ring around cards. */
val BrandRim = Brush.linearGradient(listOf(Color(0xFFA78BFA), Color(0xFFF472B6), Color(0xFFFB923C)))

/** Brand gradient fill for focused surfaces. */
val BrandFill = Brush.linearGradient(iconGradientColors)

// Shadow colour for focus glows.
val Glow = Color(0xFFDB2777)

// Overscan-safe content margins.
val SafeH = 48.dp
/**
 * NavRail uses SafeV as its top and bottom padding.
 */
val SafeV = 27.dp

/**
 * Wraps content in a D-pad focusable surface. When focused it scales up with a
 * glow shadow and a gradient border — the primary "alive" affordance for a 10‑foot UI.
 */
@Composable
fun TvFocusBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(14.dp),
    focusScale: Float = 1.07f,
    requester: FocusRequester? = null,
    onFocus: () -> Unit = {},
    onClick: () -> Unit,
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // Mirrors the focus state of the focus target that clickable adds below; scale, shadow, ring
    // and the flag passed to content all read it.
    var focused by remember { mutableStateOf(false) }
    // Animates over 160 ms toward focusScale. graphicsLayer scales drawing only, not layout, so a
    // 228dp card drawn at 1.07 is about 244dp wide while neighbours keep their positions.
    val scale by animateFloatAsState(
        targetValue = if (focused) focusScale else 1f,
        animationSpec = tween(160),
        label = "s",
    )
    // Order matters: graphicsLayer comes first so the shadow, clip and ring scale together, and
    // the shadow comes before clip so the glow is drawn outside the clipped shape. focusRequester
    // and onFocusChanged sit before clickable so they attach to and observe clickable's focus
    // target.
    Box(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .then(
                if (focused) Modifier.shadow(
                    elevation = 18.dp,
                    shape = shape,
                    spotColor = Glow,
                    ambientColor = Glow,
                ) else Modifier,
            )
            .clip(shape)
            // The focus "frame": a gradient-RING built as the border under the
            // clip so the 3dp band shows as a gradient outline around the card.
            .then(if (focused) Modifier.border(3.dp, BrandRim, shape) else Modifier)
            .then(requester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .onFocusChanged { fs ->
                if (fs.isFocused && !focused) onFocus()
                // Assigned after the check so onFocus fires once, only on the change from
                // unfocused to focused, and not on later callbacks while focus stays.
                focused = fs.isFocused
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            ),
        contentAlignment = Alignment.TopStart,
    ) { content(focused) }
}

/**
 * 16:9 "backdrop" feature card — a wide image with a soft gradient scrim, a
 * centered play cue on focus, an optional progress bar, and title + meta
 * underneath.
 */
@Composable
fun BackdropCard(
    image: String,
    title: String,
    sub: String,
    width: Dp = 228.dp,
    progress: Float? = null,
    requester: FocusRequester? = null,
    onFocus: () -> Unit,
    onClick: () -> Unit,
) {
    // The column width fixes the image height through the 16:9 ratio, for example 228dp wide gives
    // 128.25dp tall.
    Column(
        modifier = Modifier.width(width),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TvFocusBox(
            modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
            requester = requester,
            onFocus = onFocus,
            onClick = onClick,
        ) { focused ->
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().background(surface1),
                contentScale = ContentScale.Crop,
            )
            // Scrim layer drawn over the image: clear down to 55% of the height, then darkening to
            // 75% black at the bottom, behind the progress bar and play icon drawn after it.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0.55f to Color.Transparent,
                        1f to Color.Black.copy(alpha = 0.75f),
                    ),
                ),
            )
            // The bar appears only when progress is given. Its track is the card width minus 10dp
            // padding on each side and 4dp tall.
            if (progress != null) {
                Box(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth().padding(10.dp)
                        .height(4.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.25f)),
                ) {
                    // Progress is clamped to 0.03..1, so 0 still shows a sliver and values above 1
                    // fill the track. On a 228dp card the track is 208dp, so 0.5 fills 104dp.
                    Box(
                        Modifier.fillMaxHeight()
                            .fillMaxWidth(progress.coerceIn(0.03f, 1f))
                            .background(BrandFill),
                    )
                }
            }
            // The play cue is shown only while the card holds focus.
            if (focused) {
                Icon(
                    Icons.Rounded.PlayCircle, null,
                    modifier = Modifier.align(Alignment.Center).size(40.dp),
                    tint = Color.White,
                )
            }
        }
        Spacer(Modifier.height(9.dp))
        // The title is kept to one line and ellipsized so every card in a row keeps the same text
        // height.
        Text(
            title,
            color = ink1,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A blank subtitle drops the second line entirely, so the card is shorter than one that
        // has a subtitle.
        if (sub.isNotBlank()) {
            Text(
                sub,
                color = ink3,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * 2:3 poster card built on the shared [TvFocusBox], with the title underneath.
 */
@Composable
fun PosterCard(
    image: String,
    title: String,
    width: Dp,
    requester: FocusRequester? = null,
    onFocus: () -> Unit = {},
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier.width(width),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The 2:3 ratio makes the image 1.5 times the width tall, for example 140dp wide gives
        // 210dp. It grows slightly more on focus than the 1.07 default.
        TvFocusBox(
            modifier = Modifier.fillMaxWidth().aspectRatio(2f / 3f),
            focusScale = 1.08f,
            requester = requester,
            onFocus = onFocus,
            onClick = onClick,
        ) {
            // There is no scrim or overlay here; the only focus cue is TvFocusBox's scale, glow
            // and ring.
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().background(surface1),
                contentScale = ContentScale.Crop,
            )
        }
        Spacer(Modifier.height(8.dp))
        // The caption is dimmer and smaller than BackdropCard's title and sits below the image,
        // outside the focus surface.
        Text(
            title,
            color = ink2,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Pill button: ghost by default, gradient-filled when highlighted. Scales up
 * and takes the brand fill when focused.
 */
@Composable
fun TvButton(
    label: String,
    vector: ImageVector? = null,
    highlighted: Boolean = false,
    requester: FocusRequester? = null,
    onFocus: () -> Unit = {},
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Set by the onFocusChanged below, in the same way as TvFocusBox; it selects the scale,
    // shadow, fill and text colour.
    var focused by remember { mutableStateOf(false) }
    // Grows to 1.06 over 140 ms; this scaling affects drawing only, so the row around the button
    // does not reflow.
    val scale by animateFloatAsState(if (focused) 1.06f else 1f, tween(140), label = "b")
    // 50 is a percentage of the height, so the ends are fully round whatever the label length.
    val shape = RoundedCornerShape(50)
    // Focused and highlighted pills use white text on their gradient; the ghost state uses ink1.
    val fg by animateColorAsState(
        if (focused || highlighted) Color.White else ink1, label = "fg",
    )
    // padding comes last, so the background, border, focus target and click area all cover the
    // padded pill rather than only the icon and label.
    Row(
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .then(
                if (focused) Modifier.shadow(16.dp, shape, spotColor = Glow, ambientColor = Glow)
                else Modifier,
            )
            .clip(shape)
            .then(
                when {
                    // `when` takes the first true branch, so focus overrides highlighted styling,
                    // and the ghost fill and border apply only when neither holds.
                    focused -> Modifier.background(BrandFill)
                    // Highlighted wears a translucent violet→pink gradient.
                    highlighted -> Modifier.background(
                        Brush.linearGradient(listOf(Color(0xCC7C3AED), Color(0xCCDB2777)))
                    )
                    else -> Modifier
                        .background(Color.White.copy(alpha = 0.10f))
                        .border(1.dp, Color.White.copy(alpha = 0.18f), shape)
                },
            )
            .then(requester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .onFocusChanged { fs ->
                if (fs.isFocused && !focused) onFocus()
                // As in TvFocusBox, onFocus runs only when focus is gained, because the old value
                // is checked before this assignment.
                focused = fs.isFocused
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 22.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The spacer is added only with an icon, so a label-only pill has no leading gap.
        if (vector != null) {
            Icon(vector, null, modifier = Modifier.size(20.dp), tint = fg)
            Spacer(Modifier.width(8.dp))
        }
        Text(label, color = fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
}

/** Section header: an optional eyebrow line above a serif title. */
@Composable
fun RowHeading(eyebrow: String, title: String) {
    // The bottom padding separates the heading from the row of cards laid out after it.
    Column(Modifier.padding(bottom = 12.dp)) {
        // A blank eyebrow is omitted, so the heading collapses to the title alone.
        if (eyebrow.isNotBlank()) {
            Text(
                eyebrow,
                color = violetLight,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.sp,
            )
        }
        Text(title, color = ink1, fontSize = 20.sp, fontFamily = titleSerif)
    }
}

/**
 * NavRail animates between these two widths. RailClosed's 72dp holds a 44dp item plus 14dp of
 * padding on each side.
 */
val RailOpen = 208.dp
val RailClosed = 72.dp

/**
 * Sidebar (main nav), collapsed by default. It expands while it is pinned,
 * holds focus or is hovered. D-pad entry goes to the active tab's item.
 */
@Composable
fun NavRail(
    active: TvTab,
    onSelect: (TvTab) -> Unit,
    activeRequester: FocusRequester,
    pinned: Boolean,
    onTogglePin: () -> Unit,
) {
    // Track whether focus is anywhere inside the rail.
    var inside by remember { mutableStateOf(false) }
    // Pointer hover also opens the rail.
    val interaction = remember { MutableInteractionSource() }
    // Hover is collected from the hoverable modifier on the rail column, so a pointer over any
    // part of the rail counts.
    val hovered by interaction.collectIsHoveredAsState()
    // Any one of the three conditions keeps the rail open; it collapses only when none holds.
    val expanded = pinned || inside || hovered
    // The width is animated as a plain Float (the dp value) and turned back into Dp at `width.dp`.
    val width by animateFloatAsState(
        if (expanded) RailOpen.value else RailClosed.value,
        tween(200),
        label = "rail",
    )
    // Surface adapts to how engaged the rail is:
    //  • pinned — an opaque dark gradient with a faint violet edge rim;
    //  • open — a translucent dark gradient;
    //  • collapsed — TvBg fading to transparent.
    val rail = when {
        // Pinned is checked first, so a pinned rail keeps its opaque style even while it is also
        // focused or hovered.
        pinned -> Modifier
            .background(Brush.horizontalGradient(listOf(Color(0xFF0E0B16), Color(0xF20E0B16))))
            .border(1.dp, Brush.verticalGradient(listOf(Color.Transparent, Color(0x33A78BFA), Color.Transparent)), RoundedCornerShape(0.dp))
        // Reached only when the rail is open but not pinned, that is, through focus or hover.
        expanded -> Modifier.background(Brush.horizontalGradient(listOf(Color(0xF7120E1C), Color(0xEE120E1C), Color(0xCC120E1C))))
        else -> Modifier.background(Brush.horizontalGradient(listOf(Color(0xCC07060C), Color.Transparent)))
    }
    // `hasFocus` is true while any child holds focus, which keeps the rail open as the D-pad moves
    // between items. The `enter` property sends focus entering the group to activeRequester
    // instead of the nearest item, and focusGroup makes the column that group.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(width.dp)
            .then(rail)
            .hoverable(interaction)
            .onFocusChanged { inside = it.hasFocus }
            .focusProperties @OptIn(ExperimentalComposeUiApi::class) { enter = { activeRequester } }
            .focusGroup()
            .padding(start = 14.dp, top = SafeV, bottom = SafeV),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The pin toggle is first in the column but has no requester, so D-pad entry skips past it
        // to the active tab.
        MenuToggle(expanded = expanded, pinned = pinned, onToggle = onTogglePin)
        Spacer(Modifier.height(10.dp))
        // One item per TvTab entry, in declaration order. Only the entry equal to `active` gets
        // activeRequester, which is the target of the enter redirect above.
        TvTab.entries.forEach { t ->
            RailItem(
                label = t.label,
                icon = t.icon,
                selected = t == active,
                expanded = expanded,
                requester = if (t == active) activeRequester else null,
                onClick = { onSelect(t) },
            )
        }
    }
}

/**
 * Brand badge that doubles as the rail's pin toggle; clicking calls [onToggle].
 * When expanded it also shows the wordmark and a pin/unpin icon.
 */
@Composable
private fun MenuToggle(expanded: Boolean, pinned: Boolean, onToggle: () -> Unit) {
    // Tracks focus only to lighten the pill and whiten the pin icon.
    var focused by remember { mutableStateOf(false) }
    val pill = RoundedCornerShape(14.dp)
    // Collapsed, the pill is 44dp square, matching RailItem. Expanded, it fills the rail minus
    // 14dp at the end, mirroring the rail's 14dp start padding.
    Row(
        modifier = Modifier
            .height(44.dp)
            .then(
                if (expanded) Modifier.fillMaxWidth().padding(end = 14.dp)
                else Modifier.width(44.dp),
            )
            .clip(pill)
            .then(if (focused) Modifier.background(Color.White.copy(alpha = 0.14f)) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onToggle,
            )
            .padding(horizontal = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Movi47Badge(32.dp)
        // The wordmark and pin icon appear only when expanded. The weighted spacer pushes the icon
        // to the far end.
        if (expanded) {
            Spacer(Modifier.width(10.dp))
            Movi47Wordmark(18.sp)
            Spacer(Modifier.weight(1f))
            // The icon and its description reflect the current pin state: when pinned, it offers
            // to collapse the menu.
            Icon(
                if (pinned) Icons.Rounded.MenuOpen else Icons.Rounded.Menu,
                contentDescription = if (pinned) "Collapse menu" else "Keep menu open",
                modifier = Modifier.size(20.dp),
                tint = if (focused) Color.White else ink3,
            )
        }
    }
}

/**
 * One navigation entry; its look depends on focus first, then selection, then the expanded state
 * of the rail.
 */
@Composable
private fun RailItem(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    expanded: Boolean,
    requester: FocusRequester?,
    onClick: () -> Unit,
) {
    // Set by onFocusChanged, which sits before clickable so it sees that target's focus.
    var focused by remember { mutableStateOf(false) }
    val pill = RoundedCornerShape(14.dp)
    // Background: brand gradient on focus, translucent white when only selected.
    val bg = when {
        focused -> Modifier.background(BrandFill)
        selected -> Modifier.background(Color.White.copy(alpha = 0.1f))
        else -> Modifier
    }
    // Width logic matches MenuToggle, so icons stay aligned in a single column when the rail is
    // collapsed.
    Row(
        modifier = Modifier
            .height(42.dp)
            .then(
                if (expanded) Modifier.fillMaxWidth().padding(end = 14.dp)
                else Modifier.width(44.dp)
            )
            .clip(pill)
            .then(bg)
            .then(requester?.let { Modifier.focusRequester(it) } ?: Modifier)
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same priority order as the background: focus, then selection, then neutral.
        val iconTint = when {
            focused -> Color.White
            selected -> violetLight
            else -> ink3
        }
        // The label doubles as the icon's content description, so the item still has a name when
        // the rail is collapsed and the text is hidden.
        Icon(icon, label, modifier = Modifier.size(20.dp), tint = iconTint)
        // Label + active dot only once the rail is open.
        if (expanded) {
            Spacer(Modifier.width(14.dp))
            // Label colour follows the same focus, then selection, then neutral order as the icon
            // tint.
            val labelColor = when {
                focused -> Color.White
                selected -> ink1
                else -> ink2
            }
            // A bold weight marks both the selected and the focused item; every other item uses
            // medium weight.
            val labelWeight = if (selected || focused) FontWeight.Bold else FontWeight.Medium
            Text(
                label,
                color = labelColor,
                fontSize = 15.sp,
                fontWeight = labelWeight,
                maxLines = 1,
                modifier = Modifier.weight(1f),
            )
            // A small gradient dot marks the active section (hidden while the
            // item is focused, since the row is already filled there).
            if (selected && !focused) {
                // The dot sits after the label, which takes the remaining width, so it lines up at
                // the rail's right edge.
                Box(
                    Modifier.size(6.dp)
                        .clip(CircleShape)
                        .background(BrandFill),
                )
            }
        }
    }
}

/**
 * The home cinematic wallpaper — full-bleed backdrop art that crossfades
 * (450 ms) as the image changes, faded left→right and at the bottom into
 * `TvBg` so the content over it reads cleanly.
 */
@Composable
fun CinemaBackdrop(image: String) {
    // The TvBg base shows through while an image loads, and when the URL is blank.
    Box(Modifier.fillMaxSize().background(TvBg)) {
        // Crossfade is keyed on the URL string, so only a different string triggers the 450 ms
        // fade; the same URL recomposes without animating.
        Crossfade(targetState = image, animationSpec = tween(450), label = "bd") { url ->
            if (url.isNotBlank()) {
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // legibility scrims: darken under the left content column and a bottom fade
        Box(Modifier.fillMaxSize().background(
            Brush.horizontalGradient(0f to TvBg, 0.38f to TvBg.copy(alpha = 0.88f), 0.70f to TvBg.copy(alpha = 0.25f), 1f to Color.Transparent)))
        // The bottom scrim stays clear over the top 35%, reaches 85% TvBg by 75% of the height and
        // is solid at the bottom edge, over the left-to-right scrim drawn before it.
        Box(Modifier.fillMaxSize().background(
            Brush.verticalGradient(0.35f to Color.Transparent, 0.75f to TvBg.copy(alpha = 0.85f), 1f to TvBg)))
    }
}

/** Full-size centered spinner. */
@Composable
fun TvLoader() {
    // Fills the whole parent, so the spinner is centred on the area the loader replaces.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = violet, strokeWidth = 3.dp)
    }
}

/**
 * Builds the text joined with a spaced middle dot, for example ("2021", true, "87%") gives "87%
 * match  ·  2021  ·  Series" and ("", false, rating = 7.46) gives "★ 7.5  ·  Film".
 */
fun metaLine(year: String, isTv: Boolean, score: String = "", rating: Double = 0.0): String {
    // A non-blank score always wins over rating. Only a score ending in % gets " match" appended;
    // other scores are used as given.
    val scoreText = score.takeIf { it.isNotBlank() }?.let {
        if (it.endsWith("%")) "$it match" else it
    } ?: rating.takeIf { it > 0.0 }?.let { "★ %.1f".format(it) }
    // listOfNotNull drops a missing score or blank year, while the Series/Film label is always
    // present. The rating format uses the default locale, so the decimal separator can vary.
    return listOfNotNull(
        scoreText,
        year.takeIf { it.isNotBlank() },
        if (isTv) "Series" else "Film",
    ).joinToString("  ·  ")
}
