/*
 * Factory whose every call creates a new, independent mutable String state.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

private object QueryState : () -> MutableState<String> {
    override fun invoke(): MutableState<String> {
        return mutableStateOf("")
    }
}
