/*
 * Lays out a fixed-width dark panel offering a release: a label, the version name, optional
 * release notes, a download bar and the action buttons. It holds no state of its own. The caller
 * passes whether a download is running and how far it has got, and receives taps through onStart
 * and onDismiss. Focus goes to the Update button once, when the panel first composes.
 */
package site.movi47.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import site.movi47.app.data.AppRelease
import site.movi47.app.ui.ink1
import site.movi47.app.ui.ink2
import site.movi47.app.ui.ink3
import site.movi47.app.ui.titleSerif
import site.movi47.app.ui.violetLight

/**
 * Body of [TvActivity.TvUpdateDialog]: the release's version and what's new, a progress bar while
 * the APK downloads, Update, and Later unless the update is forced. Update takes focus on open.
 */
@Composable
fun TvUpdatePanel(
    release: AppRelease,
    downloading: Boolean,
    progress: Float,
    forced: Boolean,
    focus: androidx.compose.ui.focus.FocusRequester,
    onStart: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on Unit, the effect runs once per entry into composition rather than on each progress
    // update; it targets the same requester handed to the Update button below.
    LaunchedEffect(Unit) { requestFocusAfterDelay(focus) }
    Column(
        Modifier.width(520.dp).clip(RoundedCornerShape(20.dp)).background(TvPanel).padding(28.dp),
    ) {
        Text("UPDATE AVAILABLE", color = violetLight, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        Text("Version ${release.versionName}", color = ink1, fontSize = 24.sp, fontFamily = titleSerif)
        // Notes that are empty or only whitespace drop the whole section, spacer and heading
        // included.
        if (release.whatsNew.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text("What's new", color = ink2, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text(release.whatsNew, color = ink3, fontSize = 13.sp, lineHeight = 18.sp)
        }
        if (downloading) {
            Spacer(Modifier.height(16.dp))
            Box(Modifier.fillMaxWidth().height(6.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.15f))) {
                // The fill's width fraction is clamped to 0..1, so a progress of 1.3 draws a full
                // bar and -0.2 an empty one.
                Box(Modifier.fillMaxHeight().fillMaxWidth(progress.coerceIn(0f, 1f)).background(BrandFill))
            }
            Spacer(Modifier.height(6.dp))
            // The label uses the raw value and toInt truncates, so a progress of 0.427 reads 42%
            // and only 1.0 reads 100%.
            Text("Downloading… ${(progress * 100).toInt()}%", color = ink3, fontSize = 12.sp)
        }
        Spacer(Modifier.height(20.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Update is highlighted and owns the focus requester, so it is the button the effect
            // above focuses.
            TvButton("Update", Icons.Rounded.SystemUpdate, highlighted = true, requester = focus, onClick = onStart)
            // A forced update offers no way out.
            if (!forced) TvButton("Later", onClick = onDismiss)
        }
    }
}
