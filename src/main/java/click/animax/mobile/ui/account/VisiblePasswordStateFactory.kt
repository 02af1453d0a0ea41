package click.animax.mobile.ui.account

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * Password starts hidden; the toggle button flips this state.
 */
internal object VisiblePasswordStateFactory : Function0<MutableState<Boolean>> {
    override fun invoke() = mutableStateOf(false)
}
