/*
 * Draws the account plan label in cyan. It asks the repository for the plan each time the body
 * runs, with no caching here.
 */
package click.animax.mobile.ui.account

import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import click.animax.mobile.data.repository.AnimeRepository
import click.animax.mobile.ui.AnimaxColors

private class AccountScreenPlanLabel(
    private val repository: AnimeRepository
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, changed: Int) {
        // Skips the whole body when the change flags report no new input and the composer allows
        // skipping, which leaves the earlier label in place.
        if ((changed and 0xB) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    249482874,
                    changed,
                    -1,
                    "click.animax.mobile.ui.account.AccountScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AccountScreen.kt:79)"
                )
            }

            // Only the exact string "premium" yields "ANIMAX Pro", and any other value, such as
            // "Premium" or "free", yields "Plano Free".
            Text(
                text = if (repository.accountPlan() == "premium") "ANIMAX Pro" else "Plano Free",
                color = AnimaxColors.Cyan,
                composer = composer,
                changed = 0,
                default = 131066
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
