/*
 * Keeps a "see all" action label as one shared composable lambda: small text followed by a forward
 * arrow.
 */
package click.animax.mobile.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object ComposableSingletonsAnimaxDesign {
    /**
     * Needs a RowScope receiver, so the text and the 15dp arrow sit side by side, 4dp apart.
     */
    internal val seeAllLabel: @Composable RowScope.() -> Unit = {
            Text("Ver tudo", fontSize = 12.sp)
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.padding(start = 4.dp).size(15.dp))
    }
}
