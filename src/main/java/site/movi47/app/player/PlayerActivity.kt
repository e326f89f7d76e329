/*
 * Starts the player for one title through an Intent whose extras PlayerActivity reads back and
 * hands to PlayerScreen. The two sides must agree on the extra keys and their types.
 */
package site.movi47.app.player

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import site.movi47.app.ui.Movi47Theme

/** Opens the player for a title (season and episode for series). */
fun launchPlayer(context: Context, id: Int, type: String, season: Int?, episode: Int?, title: String, poster: String) {
    // Every extra is put under a fixed key, and PlayerActivity reads it back under the same key.
    context.startActivity(
        Intent(context, PlayerActivity::class.java)
            .putExtra("id", id).putExtra("type", type)
            .putExtra("season", season).putExtra("episode", episode)
            .putExtra("title", title).putExtra("poster", poster),
    )
}

class PlayerActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing extras fall back to id 0, type "movie" and an empty title and poster.
        val i = intent
        setContent {
            Movi47Theme {
                // Back, once no panel is open, finishes this activity and returns to whatever
                // started it.
                PlayerScreen(
                    id = i.getIntExtra("id", 0),
                    type = i.getStringExtra("type") ?: "movie",
                    // Season and episode travel as Serializable extras, null for a movie.
                    season = i.getSerializableExtra("season") as Int?,
                    episode = i.getSerializableExtra("episode") as Int?,
                    title = i.getStringExtra("title") ?: "",
                    poster = i.getStringExtra("poster") ?: "",
                    onBack = ::finish,
                )
            }
        }
    }
}
