/*
 * Drives MainActivity's WebView shell under Robolectric and checks how its WebViewClient and
 * WebChromeClient react. It covers navigation, HTTP errors, back presses, fullscreen video, the
 * picture-in-picture broadcast, the file chooser and a browser-based Google sign-in. The shadow
 * WebView does not act as a browser, so the helpers report events by hand: request builds the
 * WebResourceRequest the client sees, visit loads a URL and also records it in history, and back
 * sends a back press between idle waits. Each read of started takes the next launched intent off
 * the shadow's queue, so the order of assertions matters.
 */
package click.animax.mobile

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import click.animax.mobile.TestApp.await
import click.animax.mobile.ui.OfflineModeActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebShellTest {
    /**
     * Order 0 runs TestApp's setup before the order-1 rule launches MainActivity, so the activity
     * starts against a prepared app.
     */
    @get:Rule(order = 0) val app = TestApp.rule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    private val home = "https://www.streaming.example/profiles"
    /**
     * This is a getter, so it looks up whichever WebView is in the window at that moment, and the
     * !! fails the test at once if there is none.
     */
    private val web get() = TestApp.find<WebView>(rule.activity.window.decorView)!!
    private val client get() = shadowOf(web).webViewClient
    /**
     * nextStartedActivity removes the intent it returns, so each read sees the following launch,
     * or null when nothing new was started.
     */
    private val started get() = shadowOf(rule.activity).nextStartedActivity

    /**
     * The request has a fixed GET method, no headers and no redirect; gesture says whether the
     * user tapped, which decides whether a foreign link is opened outside or dropped.
     */
    private fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = false) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = gesture
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Pushing the URL into the shadow history and calling doUpdateVisitedHistory makes the client
     * learn of the navigation the way a real page load reports it; callers run this on the UI
     * thread.
     */
    private fun visit(url: String) {
        web.loadUrl(url)
        shadowOf(web).pushEntryToHistory(url)
        client.doUpdateVisitedHistory(web, url, false)
        rule.waitForIdle()
    }

    /**
     * The idle wait before the press lets pending Compose and looper work settle, and the wait
     * after it makes the press's effects visible to the next assertion.
     */
    private fun back() {
        rule.waitForIdle()
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }

    /**
     * Same-site https links stay in the WebView, so shouldOverrideUrlLoading returns false. The
     * Stripe checkout is launched outside the app. A foreign link without a tap is swallowed
     * without any launch, while the tapped one opens with ACTION_VIEW. Plain http to the site is
     * blocked without a launch.
     */
    @Test fun opensTheStartPageKeepsSiteLinksAndHandsPaymentAndTappedLinksOut() {
        assertEquals(home, web.url)
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://www.streaming.example/animes/tmdb-tv-7701")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://checkout.stripe.com/c/pay")))
        assertEquals("https://checkout.stripe.com/c/pay", started.dataString)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/")))
        assertNull(started)
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/", gesture = true)))
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://www.streaming.example/")))
        assertNull(started)
    }

    /**
     * A 503 on the main frame shows the offline screen and destroys that WebView. Its Downloads
     * button opens OfflineModeActivity on tab 2, and retry removes the screen and loads home
     * again.
     */
    @Test fun aFailedPageShowsTheFailureScreenWithDownloadsAndRetry() {
        // Kept in a local so the destroy check looks at this same WebView after the screen has
        // changed.
        val failed = web
        rule.runOnUiThread { client.onReceivedHttpError(failed, request(home), WebResourceResponse("text/html", "utf-8", 503, "Unavailable", emptyMap(), null)) }
        rule.onNodeWithText("Você está sem conexão").assertExists()
        assertTrue(shadowOf(failed).wasDestroyCalled())
        rule.onNodeWithText("Downloads", substring = true).performClick()
        with(started) { assertEquals(OfflineModeActivity::class.java.name, component?.className); assertEquals(2, getIntExtra("START_TAB", -1)) }
        rule.onNodeWithText("Tentar novamente", substring = true).performClick()
        rule.onNodeWithText("Você está sem conexão").assertDoesNotExist()
        assertEquals(home, web.url)
    }

    @Test fun backLeavesFullscreenThenGoesFromThePlayerToItsTitleThenBackInHistory() {
        val title = "https://www.streaming.example/movies/tmdb-movie-5501"
        // Loading a /watch/ page turns on sensor landscape. The first back press only releases the
        // orientation, and the second goes from the player to its title page.
        rule.runOnUiThread { visit(home); visit(title); visit("https://www.streaming.example/watch/tmdb-movie-5501") }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)
        back()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
        back()
        assertEquals(title, web.url)
        // This reports the title page to the client as a real load would, so the next back press
        // counts as one from the title and goes back in history to home.
        rule.runOnUiThread { client.doUpdateVisitedHistory(web, title, false) }
        back()
        assertEquals(home, web.url)
    }

    @Test fun aPageVideoGoesFullscreenAndBack() {
        var hidden = false
        // A plain View given to onShowCustomView stands for a page video going fullscreen. The
        // shell turns landscape and hides the WebView. Back must call the page's callback, show
        // the WebView again and release the orientation.
        rule.runOnUiThread { shadowOf(web).webChromeClient.onShowCustomView(View(rule.activity), WebChromeClient.CustomViewCallback { hidden = true }) }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, rule.activity.requestedOrientation)
        assertEquals(View.GONE, web.visibility)
        back()
        assertTrue(hidden)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, rule.activity.requestedOrientation)
    }

    @Test fun thePictureInPictureActionTogglesThePageVideo() {
        rule.runOnUiThread { visit("https://www.streaming.example/watch/tmdb-movie-5501") }
        // setPackage keeps the broadcast inside this app. On a watch page the shell must answer it
        // by evaluating script that plays or pauses the video; only a fragment of that script is
        // matched.
        rule.activity.sendBroadcast(Intent("click.animax.mobile.PLAYER_PIP_TOGGLE").setPackage(rule.activity.packageName))
        rule.waitForIdle()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("v.paused)v.play()"))
    }

    @Test fun theFileChooserAnswersThePage() {
        var answer: Array<Uri>? = null
        // The chooser must start ACTION_GET_CONTENT for a result, and the RESULT_OK reply must
        // reach the page's callback as a one-element array.
        rule.runOnUiThread { shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { answer = it }, null) }
        val request = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val picked = Uri.parse("content://media/avatar.png")
        rule.runOnUiThread { shadowOf(rule.activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(picked)) }
        assertEquals(listOf(picked), answer?.toList())
    }

    // The browser hands the return URI to the running activity; the scenario keeps finding it by its first intent.
    private fun returnFromBrowser(uri: Uri) = rule.runOnUiThread {
        val launch = rule.activity.intent
        // onNewIntent is protected in Activity, so reflection delivers the ACTION_VIEW return URI
        // directly, the way the browser hands it back.
        MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java).apply { isAccessible = true }
            .invoke(rule.activity, Intent(Intent.ACTION_VIEW, uri))
        rule.activity.intent = launch
    }

    /**
     * Tapping the Google auth endpoint hands its URL to the browser. The test fetches that URL
     * once to get the app's return URI, delivers it, and waits for a reload of home with a session
     * cookie stored. Delivering the same code again gives the expired-code toast. A new sign-in
     * followed by an invented 43-character code gives the refusal toast with HTTP 400.
     */
    @Test fun googleSignInExchangesTheCodeStoresTheCookieAndReloadsOrSaysWhyNot() {
        rule.runOnUiThread { web.loadUrl("https://www.streaming.example/login") }
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.streaming.example/api/auth/google")))
        val browser = started.dataString!!
        // With followRedirects(false) the 3xx response is kept, so its Location header, the return
        // URI, can be read instead of followed.
        val redirect = OkHttpClient.Builder().followRedirects(false).build().newCall(Request.Builder().url(browser).build()).execute().use { it.header("Location")!! }
        returnFromBrowser(Uri.parse(redirect))
        // await keeps polling, with an idle wait each time, until the WebView's URL is home.
        await("reload") { rule.waitForIdle(); web.url == home }
        assertTrue(CookieManager.getInstance().getCookie("https://www.streaming.example").contains("session_token="))

        // The code from the first exchange has already been used, so this second delivery must be
        // rejected as expired.
        returnFromBrowser(Uri.parse(redirect))
        await("message") { ShadowToast.getTextOfLatestToast() == "O código de login expirou. Inicie o login pelo app novamente." }
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://www.streaming.example/api/auth/google")))
        returnFromBrowser(Uri.parse("animax://oauth?code=" + "x".repeat(43)))
        await("refusal") { ShadowToast.getTextOfLatestToast() == "O servidor não aceitou a troca do login (HTTP 400)." }
    }
}
