package click.animax.mobile

import android.content.pm.PackageInfo
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import click.animax.mobile.ui.OfflineModeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class OutdatedWebViewTest {
    @get:Rule(order = 0) val app = TestApp.rule { ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "98.0.4758.101" }) }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test fun anOldWebViewGetsTheUpdateScreenInsteadOfTheSite() {
        assertNull(TestApp.find<android.webkit.WebView>(rule.activity.window.decorView))
        rule.onNodeWithText("Atualizar WebView").performClick()
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.webview", shadowOf(rule.activity).nextStartedActivity.dataString)
        rule.onNodeWithText("Catálogo offline").performClick()
        with(shadowOf(rule.activity).nextStartedActivity) { assertEquals(OfflineModeActivity::class.java.name, component?.className); assertEquals(0, getIntExtra("START_TAB", -1)) }
    }
}
