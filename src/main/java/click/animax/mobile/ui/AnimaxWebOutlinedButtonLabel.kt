/*
 * Supplies a fixed Portuguese text label for a button's RowScope content slot.
 */
package click.animax.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object AnimaxWebOutlinedButtonLabel {
    @Composable
    fun RowScope.Content() = Text("Atualizar WebView")
}
