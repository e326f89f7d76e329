/*
 * Defines the TV navigation tabs, each pairing a display label with a rounded Material icon.
 */
package site.movi47.app.tv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.BookmarkBorder
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets each tab's ordinal and the order entries() returns, so moving a constant
 * changes both.
 */
enum class TvTab(val label: String, val icon: ImageVector) {
    Search("Search", Icons.Rounded.Search),
    Home("Home", Icons.Rounded.Home),
    Discover("Discover", Icons.Rounded.Explore),
    Channels("Channels", Icons.Rounded.LiveTv),
    Movies("Movies", Icons.Rounded.Movie),
    /**
     * The label "TV Series" differs from the constant name, so name() and label give different
     * strings.
     */
    Series("TV Series", Icons.Rounded.Tv),
    Anime("Anime", Icons.Rounded.AutoAwesome),
    /**
     * The label "My List" holds a space that the constant name lacks.
     */
    MyList("My List", Icons.Rounded.BookmarkBorder),
    Account("Account", Icons.Rounded.Person),
}
