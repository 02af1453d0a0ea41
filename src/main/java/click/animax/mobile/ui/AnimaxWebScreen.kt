/*
 * Hosts the streaming site in a WebView inside a Compose screen and routes the WebView's events
 * back into Compose state. AnimaxWebScreen first checks the installed WebView major version and
 * shows an update screen below 99, then a failure screen while `failed` is set, and otherwise
 * creates the WebView through configureAnimaxWebView. That function installs the clients and
 * message listener and reports page failures, URL changes, fullscreen changes and file requests
 * through callbacks. Those callbacks write into the remembered state holders, which in turn drive
 * the back handler, the inset padding and the image picker. A change in googleLoginVersion reloads
 * the start page once the WebView exists.
 */
package click.animax.mobile.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import click.animax.mobile.data.remote.GoogleSignInBridge

import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Start page, loaded when the WebView is created, on retry from the failure screen and after each
 * positive googleLoginVersion change.
 */
private const val ANIMAX_HOME = "https://www.streaming.example/profiles"

/**
 * onOpenNativeMode receives 0 from the update screen's catalog button and 2 from the failure
 * screen's downloads button.
 */
@Composable
fun AnimaxWebScreen(
    googleLoginVersion: Int = 0,
    onOpenNativeMode: (Int) -> Unit,
) {
    val context = LocalContext.current
    // Saved across configuration changes, such as the rotation fullscreen video forces, while the
    // other holders below are plain remember.
    var failed by rememberSaveable { mutableStateOf(false) }
    // Set by the AndroidView factory and cleared on its release; the login effect and the back
    // handler read it.
    val webView = remember { mutableStateOf<WebView?>(null) }
    val canNavigateBack = remember { mutableStateOf(false) }
    val currentPath = remember { mutableStateOf("/profiles") }
    // Non-null only while a fullscreen video is shown, holding the lambda that hides it; it also
    // drops the inset padding and takes priority on back.
    val exitFullscreen = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Keyed on the version, so each new value restarts the effect; 0 and negative values return
    // early, so the first composition does not load the start page twice.
    LaunchedEffect(googleLoginVersion) {
        if (googleLoginVersion <= 0) return@LaunchedEffect
        failed = false
        // Waits up to five seconds for the WebView to be created.
        val browser = withTimeoutOrNull(5000L) {
            // snapshotFlow emits the current holder value and then its changes, and first()
            // resumes on the first non-null WebView; after 5000 ms browser is null and nothing is
            // reloaded.
            snapshotFlow { webView.value }.filterNotNull().first()
        }
        // Posting puts the load on the view's UI queue instead of running it inside the effect.
        browser?.post {
            browser.loadUrl(ANIMAX_HOME)
        }
    }
    // Holds at most one page file request; onFileChooser answers an older one with null before
    // storing the new callback.
    val pendingFileChooser = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val avatarPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
    ) { uri: Uri? ->
        pendingFileChooser.value?.onReceiveValue(uri?.let { arrayOf(it) } ?: emptyArray())
        pendingFileChooser.value = null
    }

    // Read once. For example, a versionName of "120.0.6099.43" gives 120, while a missing package
    // or an unparsable name gives 0 and leads to the update screen.
    val webViewMajor = remember { currentWebViewMajorVersion(context) }
    // Back leaves fullscreen first; on player pages it returns to the previous catalog page.
    BackHandler(
        enabled = !failed &&
            (exitFullscreen.value != null || canNavigateBack.value || playerBackPath(currentPath.value) != null),
    ) {
        val web = webView.value
        // Order matters: leaving fullscreen wins over player handling, which wins over plain
        // history back.
        when {
            exitFullscreen.value != null -> exitFullscreen.value?.invoke()
            web != null && playerBackPath(currentPath.value) != null -> {
                val history = web.copyBackForwardList()
                // Index currentIndex - 1 is the entry goBack would return to; at index 0 this is
                // -1, for which getItemAtIndex yields null and previousIsValid ends false.
                val previousUrl = history.getItemAtIndex(history.currentIndex - 1)?.url
                val previous = previousUrl?.let(Uri::parse)
                val previousPath = previous?.path.orEmpty()
                val previousIsAnimax = previous?.host in listOf("streaming.example", "www.streaming.example")
                // The previous entry qualifies only on the site's host at the root or under a
                // catalog prefix. For example, ".../animes/x" leads to goBack, while
                // ".../profiles" or an outside page falls through to the replace below.
                val previousIsValid = previousIsAnimax && (
                    previousPath == "/" ||
                        listOf("/animes/", "/movies/", "/series/").any { previousPath.startsWith(it) }
                    )
                if (web.canGoBack() && previousIsValid) web.goBack()
                else web.evaluateJavascript(
                    "window.location.replace('https://www.streaming.example${playerBackPath(currentPath.value) ?: "/"}')",
                    null,
                )
            }
            // Other pages use plain history back, and only when the WebView reports it can go
            // back.
            web?.canGoBack() == true -> web.goBack()
        }
    }

    // Returning early means no WebView is ever created on an outdated component.
    if (webViewMajor < 99) {
        Column(
            Modifier
                .fillMaxSize()
                .background(AnimaxColors.Background)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AnimaxWordmark()
            Text(
                "Atualize o Android System WebView para abrir o site igual ao navegador.",
                Modifier.padding(top = 20.dp),
                color = AnimaxColors.Muted,
                textAlign = TextAlign.Center,
            )
            Text(
                "Esta versão do componente do sistema é antiga demais para os estilos atuais do ANIMAX.",
                Modifier.padding(top = 8.dp),
                color = AnimaxColors.Muted,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )
            Row(Modifier.padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(
                    onClick = {
                        runCatching {
                            // runCatching keeps the screen alive when no app can open the store
                            // link.
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.webview")),
                            )
                        }
                    },
                    content = ComposableSingletonsAnimaxWebScreen.updateWebViewLabel,
                )
                Button(onClick = { onOpenNativeMode(0) }) { Text("Catálogo offline") }
            }
        }
        return
    }

    // Set by onMainFrameFailure; while it stays true, the AndroidView leaves composition and the
    // WebView is destroyed.
    if (failed) {
        Column(
            Modifier
                .fillMaxSize()
                .background(AnimaxColors.Background)
                .padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            AnimaxWordmark()
            Icon(Icons.Default.WifiOff, contentDescription = null, Modifier.padding(top = 28.dp).size(36.dp), tint = AnimaxColors.Cyan)
            Text("Você está sem conexão", Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleLarge)
            Text("Os downloads salvos continuam disponíveis neste aparelho.", Modifier.padding(top = 8.dp), color = AnimaxColors.Muted)
            Row(Modifier.padding(top = 20.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = { onOpenNativeMode(2) }, content = ComposableSingletonsAnimaxWebScreen.downloadsLabel)
                // Clearing the flag brings the WebView branch back, whose new WebView loads the start
                // page.
                Button(onClick = { failed = false }, content = ComposableSingletonsAnimaxWebScreen.retryLabel)
            }
        }
        return
    }

    // In fullscreen the video gets the whole screen; otherwise content is padded away from system
    // bars and cutouts.
    val insets = if (exitFullscreen.value != null) WindowInsets(0) else WindowInsets.safeDrawing
    Box(Modifier.fillMaxSize().windowInsetsPadding(insets)) {
        AndroidView(
            factory = {
                FrameLayout(context).apply {
                    // Published at creation so the login effect's snapshotFlow wakes up without
                    // waiting for the update pass.
                    val browser = WebView(context).also { webView.value = it }
                    configureAnimaxWebView(
                        web = browser,
                        onMainFrameFailure = { failed = true },
                        onNavigationChanged = { view, url ->
                            currentPath.value = Uri.parse(url).path ?: "/"
                            canNavigateBack.value = view.canGoBack()
                        },
                        onFullscreenChanged = { hide -> exitFullscreen.value = hide },
                        onFileChooser = { callback ->
                            pendingFileChooser.value?.onReceiveValue(null)
                            pendingFileChooser.value = callback
                            avatarPicker.launch("image/*")
                        },
                    )
                    addView(browser, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                    browser.loadUrl(ANIMAX_HOME)
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { frame -> if (webView.value == null) webView.value = frame.getChildAt(0) as? WebView },
            // The failure screen or leaving the screen releases the view: its WebView is destroyed
            // and the holder cleared until the factory makes the next one.
            onRelease = { frame -> (frame.getChildAt(0) as? WebView)?.destroy(); webView.value = null },
        )
    }
}

/**
 * Takes the text before the first dot of the package versionName; any exception, missing package
 * or non-numeric prefix yields 0.
 */
private fun currentWebViewMajorVersion(context: Context): Int =
    runCatching { WebViewCompat.getCurrentWebViewPackage(context)?.versionName }
        .getOrNull()
        ?.substringBefore('.')
        ?.toIntOrNull()
        ?: 0

private fun configureAnimaxWebView(
    web: WebView,
    onMainFrameFailure: () -> Unit,
    onNavigationChanged: (WebView, String) -> Unit,
    onFullscreenChanged: ((() -> Unit)?) -> Unit,
    onFileChooser: (ValueCallback<Array<Uri>>) -> Unit,
) {
    // presentation receives every URL change and is switched out of fullscreen before failures are
    // reported; trailers sees every page start and request.
    val presentation = WebPlayerPresentation(web, onFullscreenChanged)
    val trailers = DeviceTrailerBridge(web)
    // Without WEB_MESSAGE_LISTENER support no AnimaxGoogle object is injected, and Google sign-in
    // only works through the /api/auth/google navigation below.
    if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
        val trusted: (Uri?) -> Boolean = { uri ->
            uri != null &&
            uri.scheme == "https" &&
            uri.host in listOf("www.streaming.example", "streaming.example") &&
            (uri.port == -1 || uri.port == 443)
        }
        // The origin set limits which pages get the AnimaxGoogle object; the callback still
        // rechecks the sender origin and the page URL itself.
        WebViewCompat.addWebMessageListener(
            web,
            "AnimaxGoogle",
            setOf("https://www.streaming.example", "https://streaming.example"),
        ) { view, message, sourceOrigin, isMainFrame, reply ->
            val pageUrl = view.url?.let(Uri::parse)
            // Subframes, other origins, pages whose current URL fails the check and any message
            // other than exactly "start" get no reply.
            if (!isMainFrame || !trusted(sourceOrigin) || !trusted(pageUrl) || message.data != "start") return@addWebMessageListener
            // The reply is "ok" or "error" according to the boolean start() returns.
            reply.postMessage(if (GoogleSignInBridge(view.context).start()) "ok" else "error")
        }
    }
    // Releases the trailer bridge once the WebView leaves the window.
    web.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(view: View) {}
        // Detach happens, for example, when the failure screen removes the AndroidView.
        override fun onViewDetachedFromWindow(view: View) = trailers.close()
    })
    // Near-black background shows behind the page until its content paints.
    web.setBackgroundColor(
        android.graphics.Color.rgb(10, 10, 10),
    )
    web.settings.apply {
        // Scripts, DOM storage and databases are enabled for the site, while file and content
        // URLs, script-opened windows and mixed content stay off; Safe Browsing is turned on only
        // from API 26.
        javaScriptEnabled = true
        domStorageEnabled = true
        databaseEnabled = true
        cacheMode = WebSettings.LOAD_DEFAULT
        // Lets videos start without a tap.
        mediaPlaybackRequiresUserGesture = false
        allowFileAccess = false
        allowContentAccess = false
        javaScriptCanOpenWindowsAutomatically = false
        setSupportMultipleWindows(false)
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) safeBrowsingEnabled = true
    }
    // Third-party cookies are enabled per WebView, here only for this one.
    CookieManager.getInstance().apply { setAcceptCookie(true); setAcceptThirdPartyCookies(web, true) }
    web.webViewClient = object : WebViewClient() {
        override fun onPageStarted(view: WebView, url: String, favicon: android.graphics.Bitmap?) {
            // Trailers are told about the new page before the default handling runs.
            trailers.navigationStarted()
            super.onPageStarted(view, url, favicon)
        }

        // WebView calls this off the main thread; trailers get the first chance at each request,
        // and a null result falls through to the normal network load.
        override fun shouldInterceptRequest(
            view: WebView,
            request: android.webkit.WebResourceRequest,
        ): android.webkit.WebResourceResponse? = trailers.intercept(request) ?: super.shouldInterceptRequest(view, request)

        // History updates also fire for same-document route changes, so both this and
        // onPageFinished feed the presentation and the Compose path and back state.
        override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            presentation.navigationChanged(url)
            onNavigationChanged(view, url)
        }
        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            presentation.navigationChanged(url)
            onNavigationChanged(view, url)
            // Injects style tags that hide the site footer everywhere and, only on /profiles with
            // trailing slashes trimmed, hide the navbars and pad the profile selector. The profile
            // style is removed on other paths, and page-transition animation is disabled. The
            // window flag makes the MutationObserver and popstate listener install once per
            // document, so repeated page finishes do not stack observers.
            view.evaluateJavascript("(()=>{const install=()=>{if(!document.head)return;let footer=document.getElementById('animax-app-footer-style');if(!footer){footer=document.createElement('style');footer.id='animax-app-footer-style';footer.textContent='[data-animax-site-footer]{display:none!important}';document.head.appendChild(footer);}const profilePath=location.pathname.replace(/\\/+$/,'')==='/profiles';let profile=document.getElementById('animax-app-profile-style');if(profilePath&&!profile){profile=document.createElement('style');profile.id='animax-app-profile-style';profile.textContent='[data-animax-site-navbar],[data-animax-mobile-nav]{display:none!important}[data-animax-profile-selector]{padding-top:2rem!important;padding-bottom:2rem!important}';document.head.appendChild(profile);}else if(!profilePath&&profile){profile.remove();}};const sync=()=>{install();document.querySelectorAll('body > .page-transition').forEach((shell)=>{shell.style.setProperty('animation','none','important');shell.style.setProperty('transform','none','important');shell.style.setProperty('will-change','auto','important');});};sync();if(!window.__animaxAppRouteObserver){window.__animaxAppRouteObserver=new MutationObserver(sync);window.__animaxAppRouteObserver.observe(document.documentElement,{childList:true,subtree:true});window.addEventListener('popstate',sync);}})()", null)
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: android.webkit.WebResourceRequest): Boolean {
            val uri = request.url
            // Main-frame navigations to the Google auth path on the site are always consumed and
            // handed to the native bridge; a toast appears only when start() returns false.
            if (request.isForMainFrame && uri.scheme == "https" && uri.host in listOf("streaming.example", "www.streaming.example") && uri.path == "/api/auth/google") {
                if (!GoogleSignInBridge(view.context).start()) Toast.makeText(view.context, "Não foi possível abrir o login Google.", Toast.LENGTH_LONG).show()
                return true
            }
            // IN_APP lets the WebView load the URL, EXTERNAL hands it to another app, and BLOCK
            // drops it; in every branch except IN_APP the WebView does not navigate.
            return when (webNavigationPolicy(uri.scheme, uri.host, request.isForMainFrame, request.hasGesture())) {
                WebNavigation.IN_APP -> false
                WebNavigation.EXTERNAL -> {
                    // runCatching keeps a URL with no handling app from crashing the screen.
                    runCatching { view.context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
                    true
                }
                WebNavigation.BLOCK -> true
            }
        }
        override fun onReceivedError(
            view: WebView,
            request: android.webkit.WebResourceRequest,
            error: android.webkit.WebResourceError,
        ) {
            // Errors on subresources are ignored; only a failed page load leaves fullscreen and
            // shows the failure screen.
            if (request.isForMainFrame) {
                presentation.setFullscreen(false)
                onMainFrameFailure()
            }
        }

        override fun onReceivedHttpError(
            view: WebView,
            request: android.webkit.WebResourceRequest,
            errorResponse: android.webkit.WebResourceResponse,
        ) {
            // Only main-frame 5xx responses count. For example, 503 shows the failure screen,
            // while a 404 page stays visible.
            if (request.isForMainFrame && errorResponse.statusCode >= 500) {
                presentation.setFullscreen(false)
                onMainFrameFailure()
            }
        }

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            presentation.setFullscreen(false)
            onMainFrameFailure()
            // Returning true reports the crash as handled, so the app keeps running and shows the
            // failure screen instead.
            return true
        }
    }
    web.webChromeClient = object : WebChromeClient() {
        // These fields keep the shown video, its callback and the prior orientation and system UI
        // flags until onHideCustomView restores them.
        private var customView: View? = null
        private var customViewCallback: CustomViewCallback? = null
        private var normalRequestedOrientation: Int? = null
        private var normalSystemUi: Int? = null

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?,
        ): Boolean {
            // With no callback there is nothing to answer, so false leaves the request to WebView.
            if (filePathCallback == null) return false
            onFileChooser(filePathCallback)
            return true
        }

        // Shows the video in the WebView's host layout, in landscape with the system bars hidden.
        // Without a host layout, the request is released right away.
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            val container = web.parent as? FrameLayout ?: run {
                callback.onCustomViewHidden()
                return
            }
            // A second request while a video is already shown is released at once, leaving the
            // first in place.
            if (customView != null) {
                callback.onCustomViewHidden()
                return
            }
            customView = view
            customViewCallback = callback
            // Publishing the hide lambda lets back press and the inset logic leave fullscreen
            // through the same path as WebView.
            onFullscreenChanged { onHideCustomView() }
            // Saved before anything changes so onHideCustomView can restore it.
            normalSystemUi = container.systemUiVisibility
            web.context.findActivity()?.let {
                normalRequestedOrientation = it.requestedOrientation
                it.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            // The page is hidden and the video is added on top, filling the container.
            web.visibility = WebView.GONE
            container.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            container.systemUiVisibility =
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

        // Each restore step runs only if its value was saved, so a call with nothing shown just
        // reports null fullscreen and resets the fields.
        override fun onHideCustomView() {
            onFullscreenChanged(null)
            val container = web.parent as? FrameLayout
            customView?.let { view -> container?.removeView(view) }
            customView = null
            web.visibility = WebView.VISIBLE
            normalSystemUi?.let { container?.systemUiVisibility = it }
            normalSystemUi = null
            // Tells WebView the custom view is gone, after the layout has already been restored.
            customViewCallback?.onCustomViewHidden()
            customViewCallback = null
            normalRequestedOrientation?.let { web.context.findActivity()?.requestedOrientation = it }
            normalRequestedOrientation = null
        }
    }
}

/**
 * Walks the ContextWrapper chain through baseContext and returns null when no Activity is found,
 * in which case the orientation is left unchanged.
 */
fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
