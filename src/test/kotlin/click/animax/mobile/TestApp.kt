package click.animax.mobile

import android.content.Context
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import click.animax.mobile.data.local.AnimaxDatabase
import click.animax.mobile.data.repository.AnimeRepository
import click.animax.mobile.stubs.FakeAndroidKeyStore
import click.animax.mobile.stubs.StubServer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.rules.ExternalResource
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** What the app needs before a test: the stub server, the key-store stand-in, a fresh database, a current WebView. */
object TestApp {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun start() {
        StubServer.start()
        StubServer.accessTtlMs = 15 * 60_000L
        StubServer.unavailableTypes = emptySet()
        FakeAndroidKeyStore.install()
        ShadowWebView.setCurrentWebViewPackage(PackageInfo().apply { versionName = "120.0.6099.43" })
        // Each test starts signed out, with no database open.
        click.animax.mobile.data.remote.MobileSession(context).clear()
        AnimaxDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        context.deleteDatabase("animax_database")
        click.animax.mobile.download.OfflineStore(context).root.deleteRecursively()
    }

    fun repository() = AnimeRepository(AnimaxDatabase.getDatabase(context).animeDao(), context)

    /** Runs the main looper until condition holds, for at most 20 s. */
    fun await(what: String = "condition", condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(50)
        }
    }

    /** A rule that runs start() before the activity rules that follow it. */
    fun rule(before: () -> Unit = {}) = object : ExternalResource() {
        override fun before() { start(); before() }
    }

    inline fun <reified T> find(view: View): T? = views(view).filterIsInstance<T>().firstOrNull()

    fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { views(group.getChildAt(it)) } } ?: emptySequence())

    fun signIn(email: String = "bruno@animax.example", password: String = "senha-bruno") = runBlocking { repository().login(email, password) }
}
