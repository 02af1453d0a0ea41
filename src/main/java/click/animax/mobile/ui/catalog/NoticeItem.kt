/*
 * Shows a notice as small cyan body text in a lazy list. The text is displayed exactly as given,
 * and its 16dp horizontal padding lines it up with the neighbouring catalog items.
 */
package click.animax.mobile.ui.catalog

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import click.animax.mobile.ui.AnimaxColors

internal class NoticeItem(private val notice: String) {

    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = notice,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = AnimaxColors.cyan,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
