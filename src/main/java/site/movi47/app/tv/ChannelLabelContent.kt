package site.movi47.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import site.movi47.app.ui.ink2

internal class ChannelLabelContent(private val key: String, private val selectedType: MutableState<String>, private val label: String) {
    @Composable
    operator fun invoke(focusBox: BoxScope, focused: Boolean) {
        // Focus wins, so it uses BrandFill. Otherwise a selected label (selectedType equals key)
        // gets 18% white and the rest 7%. Two equal stops make a solid Brush, the same type as
        // BrandFill.
        Box(Modifier
            .background(
                if (focused) BrandFill else if (selectedType.value == key) Brush.linearGradient(
                    listOf(Color.White.copy(0.18f), Color.White.copy(0.18f))
                ) else Brush.linearGradient(
                    listOf(Color.White.copy(0.07f), Color.White.copy(0.07f))
                )
            )
            .padding(horizontal = 18.dp, vertical = 9.dp)) {
            // Reading selectedType here recomposes the label when the selection changes.
            Text(label, color = if (focused || selectedType.value == key) Color.White else ink2, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}
