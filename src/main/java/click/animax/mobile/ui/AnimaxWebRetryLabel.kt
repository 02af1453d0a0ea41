/*
 * Draws a refresh icon then a retry text label in the caller's row.
 */
package click.animax.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object AnimaxWebRetryLabel {
    @Composable
    fun RowScope.Content() {
        // With no description, screen readers rely on the adjacent text instead.
        Icon(Icons.Default.Refresh, contentDescription = null)
        Text("  Tentar novamente")
    }
}
