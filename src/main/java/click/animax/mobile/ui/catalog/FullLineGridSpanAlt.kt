/*
 * Same span rule as FullLineGridSpan: each item spans maxLineSpan columns, so it fills one whole
 * grid line.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal object FullLineGridSpanAlt : (LazyGridItemSpanScope) -> GridItemSpan {
    override fun invoke(item: LazyGridItemSpanScope): GridItemSpan {
        return GridItemSpan(item.maxLineSpan)
    }
}
