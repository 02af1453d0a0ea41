package click.animax.mobile.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

/** Native mode: the app's own screens, opened on START_TAB; the back icon returns to the site. */
class OfflineModeActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val top = WindowInsets.safeDrawing.only(WindowInsetsSides.Top)
            AnimaxTheme {
                Column(Modifier.fillMaxSize().background(AnimaxColors.Background)) {
                    Row(Modifier.windowInsetsPadding(top), verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = { finish() }, content = ComposableSingletonsOfflineModeActivity.backIcon)
                        Text("ANIMAX", color = AnimaxColors.Cyan, fontWeight = FontWeight.Black)
                    }
                    Box(Modifier.weight(1f).consumeWindowInsets(top)) { MainScreen(intent.getIntExtra("START_TAB", 0)) }
                }
            }
        }
    }
}
