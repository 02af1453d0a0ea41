/*
 * Adapts a per-item span function to the grid's index-based span callback. The scope passes
 * through unchanged, and the index is replaced by the anime at that position.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import click.animax.mobile.data.models.Anime

private class ItemSpanAt(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Anime>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // An index outside items throws.
        return span(scope, items[index])
    }
}
