/*
 * Each call creates a new mutable Compose integer state holding 1.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf

object CatalogChosenSeasonState : () -> MutableIntState {
  override operator fun invoke() = mutableIntStateOf(1)
}
