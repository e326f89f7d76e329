/*
 * Renders an about screen as one scrolling lazy list: a header with a back action, a gradient card
 * with the build's version name and code and an update-check button, then a fixed run of feature
 * rows. The screen holds two pieces of local state, a status message and a checking flag. Both are
 * set when the button is tapped, and both are settled again only when the caller runs the
 * completion callback it was handed. Feature draws each row as an icon tile beside a title and
 * subtitle.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Cast
import androidx.compose.material.icons.rounded.HighQuality
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import site.movi47.app.BuildConfig

@Composable
fun AppScreen(topInset: Dp, onBack: () -> Unit, onCheckUpdate: (((String) -> Unit) -> Unit)) {
    // Null means no message line is shown. Because it uses remember rather than rememberSaveable,
    // the value lasts across recompositions but not across activity recreation.
    var status by remember { mutableStateOf<String?>(null) }
    // Drives two things: whether the button accepts clicks and which label it shows.
    var checking by remember { mutableStateOf(false) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        contentPadding = PaddingValues(start = 16.dp, top = topInset + 12.dp, end = 16.dp, bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each card is its own lazy item, so spacedBy puts a 12dp gap between every pair of them.
        item { AppScreenHeader(onBack) }
        item {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                    .background(Brush.linearGradient(listOf(Color(0xFF2A1E47), Color(0xFF17131F))))
                    .padding(20.dp),
            ) {
                Movi47Logo()
                Spacer(Modifier.height(14.dp))
                Text("Version ${BuildConfig.VERSION_NAME}", color = ink1, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("Build ${BuildConfig.VERSION_CODE}", color = ink3, fontSize = 12.sp)
                // Check for updates; the callback reports a status message when done
                Spacer(Modifier.height(16.dp))
                Row(
                    Modifier.clip(RoundedCornerShape(12.dp)).background(ctaGradient)
                        .clickable(enabled = !checking) {
                            // Setting the flag before handing off the work disables the click
                            // right away. This stops a second tap from starting an overlapping
                            // check.
                            checking = true
                            // Clearing the old message hides the previous result while the new
                            // check runs.
                            status = null
                            onCheckUpdate { msg ->
                                status = msg
                                // Writing these states, even from a callback run later, triggers
                                // recomposition and re-enables the button.
                                checking = false
                            }
                        }
                        .padding(horizontal = 18.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Rounded.SystemUpdate, null,
                        Modifier.size(18.dp), tint = Color.White,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(if (checking) "Checking…" else "Check for updates",
                        color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                }
                // The spacer sits inside the let, so no gap is left under the button when there is
                // no message.
                status?.let {
                    Spacer(Modifier.height(10.dp))
                    Text(it, color = ink2, fontSize = 12.sp)
                }
            }
        }
        item { Feature(Icons.Rounded.VolumeUp, "Multilingual audio", "Hindi, English, regional & dual audio on supported titles") }
        item { Feature(Icons.Rounded.Subtitles, "Subtitles", "Built-in, optimised for the hero title, with size controls") }
        item { Feature(Icons.Rounded.HighQuality, "HD / 4K streaming", "Multiple servers — we auto-pick the best one that plays") }
        item { Feature(Icons.Rounded.Cast, "Cast to TV", "Send to any browser-based TV cast target") }
        // This row reuses the VolumeUp icon that is also used for the audio row.
        item { Feature(Icons.Rounded.VolumeUp, "Sound system", "OLED-black mode for sleek free streaming — or our multilingual player for audio switching") }
    }
}

@Composable
private fun Feature(icon: ImageVector, title: String, subtitle: String) {
    // Top alignment keeps the icon tile level with the title when the subtitle wraps to several
    // lines.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(surface1).padding(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A 40dp rounded tile with the violet tint at 16% opacity sits behind a centred 20dp icon.
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(violet.copy(alpha = 0.16f)),
            Alignment.Center,
        ) { Icon(icon, null, Modifier.size(20.dp), tint = violetLight) }
        Spacer(Modifier.width(14.dp))
        Column {
            Text(title, color = ink1, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Spacer(Modifier.height(3.dp))
            // An 18sp line height on 13sp text spaces out subtitles that wrap.
            Text(subtitle, color = ink3, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
