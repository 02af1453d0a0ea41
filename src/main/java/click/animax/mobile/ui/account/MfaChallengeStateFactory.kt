/*
 * Creates a new Compose mutable state whose nullable string starts as null, fresh on each call.
 */
package click.animax.mobile.ui.account

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object MfaChallengeStateFactory : Function0<MutableState<String?>> {
    override fun invoke() = mutableStateOf<String?>(null)
}
