/*
 * Draws a download icon then a text label in the caller's row.
 */
package click.animax.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object AnimaxWebDownloadLabel {
    @Composable
    fun RowScope.Content() {
        Icon(Icons.Default.Download, contentDescription = null)
        // Leading spaces keep the text apart from the icon.
        Text("  Downloads")
    }
}
