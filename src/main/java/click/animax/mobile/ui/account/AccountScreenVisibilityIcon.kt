/*
 * Draws the password visibility icon. Its image and content description both follow the
 * visiblePassword state that AccountScreenToggleVisibility flips.
 */
package click.animax.mobile.ui.account

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

private class AccountScreenVisibilityIcon(
    private val visiblePassword: MutableState<Boolean>
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // When no new input is flagged and skipping is allowed, the earlier icon stays and the
        // body is skipped.
        if ((changed and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -869731192,
                    changed,
                    -1,
                    "click.animax.mobile.ui.account.AccountScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AccountScreen.kt:97)"
                )
            }

            // When getPasswordVisible returns true, the VisibilityOff image appears with "Ocultar
            // senha". Otherwise the Visibility image appears with "Mostrar senha". The state is
            // read twice in the same pass, so the image and the description always agree.
            Icon(
                imageVector = if (getPasswordVisible(visiblePassword)) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                contentDescription = if (getPasswordVisible(visiblePassword)) "Ocultar senha" else "Mostrar senha",
                composer = composer,
                changed = 0,
                default = 12
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
