/*
 * Each invocation creates a new mutable Compose state whose initial value is "Dublado".
 */
package click.animax.mobile.ui.catalog

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object CatalogChosenAudioState : () -> MutableState<String> {
  override operator fun invoke() = mutableStateOf("Dublado")
}
