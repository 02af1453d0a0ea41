/*
 * Supplies a fixed text label for a button, composed inside a RowScope.
 */
package click.animax.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object AnimaxWebButtonLabel {
    @Composable
    fun RowScope.Content() = Text("Abrir ANIMAX")
}
