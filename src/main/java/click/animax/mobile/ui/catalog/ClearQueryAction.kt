/*
 * Callable that resets the stored search query to empty through setQuery.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.runtime.MutableState

private class ClearQueryAction(private val queryState: MutableState<String>) : () -> Unit {
    override fun invoke() {
        setQuery(queryState, "")
    }
}
