/*
 * Renders a section heading as a lazy list item whose action forwards the section's category to
 * onExplore.
 */
package click.animax.mobile.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import click.animax.mobile.ui.SectionHeading

internal class SectionItem(
    private val title: String,
    private val onExplore: (String) -> Unit,
    private val section: String
) {
    @Composable
    fun LazyItemScope.Content() {
        // remember, keyed on onExplore and section, reuses the same action object across
        // recompositions until either key changes.
        SectionHeading(
            title,
            remember(onExplore, section) { SectionExploreAction(onExplore, section) }
        )
    }
}
