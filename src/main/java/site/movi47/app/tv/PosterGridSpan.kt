/*
 * Adapts a per-title span function, which also receives the span scope, into the (scope, index)
 * form by reading items[index]. The class is private, so only this file can use it.
 */
package site.movi47.app.tv

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import site.movi47.app.data.CatalogTitle

/** [PosterGrid]: item span. */
private class PosterGridSpan(
    private val span: (LazyGridItemSpanScope, CatalogTitle) -> GridItemSpan,
    private val items: List<CatalogTitle>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
