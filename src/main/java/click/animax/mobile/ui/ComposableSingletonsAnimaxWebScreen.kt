/*
 * Keeps four fixed label contents for the web screen as shared composable lambdas, each drawn
 * inside a RowScope that the caller supplies.
 */
package click.animax.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsAnimaxWebScreen {
    internal val updateWebViewLabel: @Composable RowScope.() -> Unit = {
                        Text("Atualizar WebView")
                    }

    internal val openAnimaxLabel: @Composable RowScope.() -> Unit = {
                        Text("Abrir ANIMAX")
                    }

    /**
     * The icons have a null content description, so the text names the action, and the leading
     * spaces in the text make the gap after the icon.
     */
    internal val downloadsLabel: @Composable RowScope.() -> Unit = {
                        Icon(Icons.Default.Download, null)
                        Text("  Downloads")
                    }

    internal val retryLabel: @Composable RowScope.() -> Unit = {
                        Icon(Icons.Default.Refresh, null)
                        Text("  Tentar novamente")
                    }
}
