/*
 * Draws an icon button whose content is PasswordVisibilityIcon and whose click runs
 * AccountScreenToggleVisibility, both given the same Boolean state; the handler is remembered per
 * state object, so only a different state instance builds a new one.
 */
package click.animax.mobile.ui.account

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun PasswordVisibilityButton(visiblePassword: MutableState<Boolean>) {
    IconButton(
        onClick = remember(visiblePassword) { AccountScreenToggleVisibility(visiblePassword) },
        content = { PasswordVisibilityIcon(visiblePassword) }
    )
}
