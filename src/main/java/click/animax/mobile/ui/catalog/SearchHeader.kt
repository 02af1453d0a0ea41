/*
 * Composable grid header whose text depends on the query and type states. It is drawn bold in the
 * muted app colour.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight

import click.animax.mobile.ui.AnimaxColors

private class SearchHeader(
    private val labels: Map<String, String>,
    private val queryState: MutableState<String>,
    private val typeState: MutableState<String>,
) {
    @Composable
    operator fun invoke(item: LazyGridItemScope) {
        val query = getQuery(queryState)
        val isBlank = query.isBlank()
        // A blank or whitespace-only query shows the lowercased label for the selected type. Any
        // other query shows a fixed results heading.
        val text = if (isBlank) {
            "Explore ${labels[getType(typeState)]?.lowercase()}"
        } else {
            "Resultados da busca"
        }
        Text(text, color = AnimaxColors.muted, fontWeight = FontWeight.Bold)
    }
}
