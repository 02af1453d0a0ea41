/*
 * Holds the back-arrow icon as one shared composable lambda, with a content description that
 * screen readers announce.
 */
package click.animax.mobile.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsOfflineModeActivity {
    internal val backIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar ao site") }
}
