/*
 * Shows a muted placeholder line inside a lazy list when there is nothing to play. The wording
 * depends on whether the title is a movie or an episode selection.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import click.animax.mobile.ui.AnimaxColors

internal class EmptySourceMessageItem(
    private val movie: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            if (movie) "Este filme não tem uma fonte disponível agora." else "Nenhum episódio disponível nesta seleção.",
            modifier = Modifier.padding(16.dp),
            color = AnimaxColors.muted,
        )
    }
}
