/*
 * Turns a per-title span function into the index-based form a lazy grid asks for. It passes the
 * grid's span scope through unchanged and reads the title at that index.
 */
package site.movi47.app.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import site.movi47.app.data.CatalogTitle

private class ItemSpan(
    private val span: (LazyGridItemSpanScope, CatalogTitle) -> GridItemSpan,
    private val items: List<CatalogTitle>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int,
    ): GridItemSpan = span(p1, items[p2])
}
