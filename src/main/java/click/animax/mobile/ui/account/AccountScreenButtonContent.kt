/*
 * Renders the sign-in button's content inside a RowScope: a small progress spinner while busy
 * reports work, otherwise a bold label chosen by whether an MFA challenge is pending. Both states
 * are read through helpers each time the body runs. So when the submit, IME, logout or cancel
 * actions write those states, the content shown changes on the next recomposition.
 */
package click.animax.mobile.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private class AccountScreenButtonContent(
    private val busy: MutableState<Boolean>,
    private val mfaChallenge: MutableState<String?>
) : (RowScope, Composer, Int) -> Unit {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        // When the change flags report no new input and the composer allows skipping, the earlier
        // content is kept and nothing below runs.
        if ((changed and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    1850025188,
                    changed,
                    -1,
                    "click.animax.mobile.ui.account.AccountScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AccountScreen.kt:109)"
                )
            }

            if (getBusy(busy)) {
                // Each branch sits in its own replaceable group with a distinct key, so when busy
                // flips, the spinner and the label replace each other instead of being merged.
                composer.startReplaceableGroup(1447964654)
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    composer = composer,
                    changed = 390,
                    default = 26
                )
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(1447964751)
                // A null challenge shows the sign-in label, and any non-null challenge shows the
                // code-confirmation label.
                Text(
                    text = if (getMfaChallenge(mfaChallenge) == null) "Entrar no ANIMAX" else "Confirmar código",
                    fontWeight = FontWeight.Bold,
                    composer = composer,
                    changed = 196608,
                    default = 131038
                )
                composer.endReplaceableGroup()
            }

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
