/*
 * The start: runs the app under Robolectric, its host, against the stub server, with the key-store stand-in
 * installed and the WebView package of a current device. Launches MainActivity (or, with -Dstart.tab=N,
 * OfflineModeActivity on tab N), prints what the screen shows and writes target/start.png.
 * Run it with the README's start command.
 */
package click.animax.mobile.stubs

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import click.animax.mobile.MainActivity
import click.animax.mobile.ui.OfflineModeActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test fun start() {
        StubServer.start()
        FakeAndroidKeyStore.install()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "120.0.6099.43" })
        val tab = System.getProperty("start.tab")?.toIntOrNull()
        val activity: ComponentActivity = if (tab == null) Robolectric.buildActivity(MainActivity::class.java).setup().get()
        else Robolectric.buildActivity(OfflineModeActivity::class.java, Intent(ApplicationProvider.getApplicationContext(), OfflineModeActivity::class.java).putExtra("START_TAB", tab)).setup().get()
        // Lets the screen load what it asks the stub server for.
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        File("target/start.png").apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } }.also { println("Picture: $it") }
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen of ${activity.javaClass.simpleName}:")
        find<WebView>(root)?.let { println("  WebView loaded ${it.url}") }
        find<ViewRootForTest>(root)?.let { texts(it.semanticsOwner.unmergedRootSemanticsNode).forEach { text -> println("  $text") } }
    }

    private inline fun <reified T> find(view: View): T? = views(view).filterIsInstance<T>().firstOrNull()

    private fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")) + node.children.flatMap(::texts)
}
