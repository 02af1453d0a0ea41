/*
 * Creates a new Compose mutable state holding an empty string on each call.
 */
package click.animax.mobile.ui.account

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object EmailStateFactory : Function0<MutableState<String>> {
    override fun invoke() = mutableStateOf("")
}
