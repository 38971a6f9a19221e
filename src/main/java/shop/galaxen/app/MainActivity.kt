/*
 * Hosts the store website in a WebView and adds native behaviour around it. onCreate configures
 * the WebView, its client callbacks, pull-to-refresh, the bottom bar and back handling, then loads
 * either restored state, an incoming store link or the home page. Page events from the
 * WebViewClient drive the progress bar, the offline view, tab syncing and the cart badge. Two
 * flags coordinate the callbacks: loadFailed keeps a failed page from touching the bar, and
 * syncingNav keeps code-driven tab changes from loading a page. While resumed, a repeating
 * runnable polls the cart count, and a background thread checks a remote version file, posting any
 * dialog back to the UI thread.
 */
package shop.galaxen.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.bottomnavigation.BottomNavigationView

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

/**
 * The Android store app: a thin shell around the live store website.
 *
 * On top of the website it adds:
 *   - a bottom bar that follows the current page;
 *   - pull-to-refresh, a reconnect screen, and file upload;
 *   - the physical back button walks back through the store, not out of the app;
 *   - a quiet "new version" check.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Bound in onCreate after setContentView; reading any of these earlier throws because they are
     * lateinit.
     */
    private lateinit var webView: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var offline: View
    private lateinit var nav: BottomNavigationView

    /**
     * Read from string resources in onCreate; paths beginning with '/' are appended directly to
     * storeUrl, so it is used without a trailing slash.
     */
    private lateinit var storeUrl: String
    private lateinit var storeHost: String
    private lateinit var altHost: String

    /**
     * The page's pending upload request, held until the picker returns and then cleared so it is
     * answered exactly once.
     */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Wall-clock time of the last version check, kept only in memory; 0 lets the first resume
     * check.
     */
    private var lastUpdateCheck = 0L
    /**
     * Set by a main-frame error and cleared at the next page start, because onPageFinished still
     * fires for a failed load.
     */
    private var loadFailed = false
    /**
     * True only while syncNav changes the selected tab, so the selection listener ignores that
     * change instead of loading the tab's page.
     */
    private var syncingNav = false

    // Uploads: let the site open the phone's own file picker.
    private val fileChooser = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val parsed = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        // parseResult gives null when the picker is cancelled; passing it on still answers the
        // request, so the page can ask again.
        uploadCallback?.onReceiveValue(parsed)
        uploadCallback = null
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Swap the splash theme for the real one before anything is drawn.
        setTheme(R.style.Theme_Galaxen)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        storeUrl = getString(R.string.store_url)
        storeHost = getString(R.string.store_host)
        altHost = getString(R.string.store_host_alt)

        webView = findViewById(R.id.webview)
        swipe = findViewById(R.id.swipe)
        progress = findViewById(R.id.progress)
        offline = findViewById(R.id.offline)
        nav = findViewById(R.id.bottom_nav)

        webView.setBackgroundColor(resources.getColor(R.color.mist, theme))

        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true                         // the cart lives in localStorage
            allowFileAccess = false
            allowContentAccess = true
            // An HTTPS page will not load HTTP subresources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // No zoom.
            setSupportZoom(false)
            builtInZoomControls = false
            // User-Agent suffix, so the site can tell it runs inside the app.
            userAgentString = "$userAgentString GalaxeenApp/${BuildConfig.VERSION_NAME}"
        }

        webView.webViewClient = object : WebViewClient() {
            // Returning false lets the WebView load the URL itself. For example, https on
            // storeHost stays in the app, while a mailto: link or a plain http link to the store
            // goes to openExternally.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val uri = request.url
                if (isStoreUri(uri)) return false          // keep it in the app
                openExternally(uri)                        // everything else goes to other apps
                return true
            }

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                // Clearing the error state here lets a retry or a new link recover from an earlier
                // failure.
                loadFailed = false
                offline.visibility = View.GONE
                progress.progress = 0
                progress.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String?) {
                progress.visibility = View.GONE
                swipe.isRefreshing = false
                // After a failed load, the bar and the badge keep their current state.
                if (loadFailed) return
                syncNav(url)
                updateCartBadge()
            }

            override fun onReceivedError(
                view: WebView, request: WebResourceRequest, error: WebResourceError,
            ) {
                // Only a main-frame failure shows the offline view; a broken image or script
                // leaves the page on screen.
                if (request.isForMainFrame) {
                    loadFailed = true
                    swipe.isRefreshing = false
                    progress.visibility = View.GONE
                    offline.visibility = View.VISIBLE
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progress.progress = newProgress
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?,
            ): Boolean {
                // Returning false tells the WebView the chooser was not shown.
                if (filePathCallback == null || fileChooserParams == null) return false
                // An earlier request still waiting is answered with null first, so it never stays
                // unanswered once it is replaced.
                uploadCallback?.onReceiveValue(null)
                uploadCallback = filePathCallback
                // If no activity can handle the picker intent, launch throws; the callback is
                // dropped and false is returned.
                return try {
                    fileChooser.launch(fileChooserParams.createIntent())
                    true
                } catch (e: Exception) {
                    uploadCallback = null
                    false
                }
            }
        }

        // Pull to refresh — but never steal the gesture from a scrolling page.
        swipe.setColorSchemeResources(R.color.nebula)
        swipe.setOnRefreshListener { webView.reload() }
        // Returns true while the page is scrolled down, so the refresh gesture starts only at the
        // top of the page.
        swipe.setOnChildScrollUpCallback { _, _ -> webView.scrollY > 0 }

        findViewById<Button>(R.id.retry).setOnClickListener {
            offline.visibility = View.GONE
            // With no URL yet, for example when the first load failed before a page started,
            // reload has nothing to repeat, so the home page is loaded.
            if (webView.url == null) webView.loadUrl("$storeUrl/") else webView.reload()
        }

        // ── Bottom navigation ─────────────────────────────────────────────
        nav.setOnItemSelectedListener { item ->
            if (syncingNav) return@setOnItemSelectedListener true
            // The else branch covers the account tab, so any other id also opens /account.
            openPath(
                when (item.itemId) {
                    R.id.nav_home -> "/"
                    R.id.nav_shop -> "/shop"
                    R.id.nav_deals -> "/shop?deals=1"
                    R.id.nav_cart -> "/cart"
                    else -> "/account"
                }
            )
            // Returning true keeps the tapped item shown as selected.
            true
        }
        // Tapping the current tab again reloads that tab's root, for example /shop from a product
        // page. syncNav only sets a tab that differs from the current one, so this listener runs
        // on user taps.
        nav.setOnItemReselectedListener { item ->
            openPath(
                when (item.itemId) {
                    R.id.nav_home -> "/"
                    R.id.nav_shop -> "/shop"
                    R.id.nav_deals -> "/shop?deals=1"
                    R.id.nav_cart -> "/cart"
                    else -> "/account"
                }
            )
        }

        // Back button walks back through the store first.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Web history is used up before the press leaves the store.
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // The callback is disabled so that the dispatcher runs the default handling,
                    // then enabled again for the next press.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true                       // the app may only go to the background
                }
            }
        })

        // Restored state takes precedence over a link in the intent.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            // Honour an app-link to the store if one opened us.
            val deep = intent?.data
            // For example, https on altHost with /shop loads as given, while an http link or a
            // foreign host falls back to the store's home page.
            val start = if (deep != null && isStoreUri(deep)) deep.toString() else "$storeUrl/"
            webView.loadUrl(start)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back/forward list into the same bundle that onCreate restores.
        webView.saveState(outState)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()
        // Only ever one ticker running — this is called on every resume.
        webView.removeCallbacks(cartTicker)
        // The ticker is posted without delay, so the badge updates right away, then reschedules
        // itself.
        webView.post(cartTicker)
        checkForUpdate()
    }

    override fun onPause() {
        // Stops polling while the activity is not in the foreground.
        webView.removeCallbacks(cartTicker)
        webView.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // Releases the WebView before the activity goes away.
        webView.destroy()
        super.onDestroy()
    }

    // ── Navigation ────────────────────────────────────────────────────────
    private fun openPath(path: String) {
        // The offline view is hidden up front; a failed load shows it again through
        // onReceivedError.
        offline.visibility = View.GONE
        webView.loadUrl("$storeUrl$path")
    }

    private fun isStoreUri(uri: Uri): Boolean {
        // Both the scheme and an exact host match are required, so a URI with no host, an http URI
        // or another subdomain is not treated as the store.
        val host = uri.host ?: return false
        if (uri.scheme != "https") return false
        return host == storeHost || host == altHost
    }

    private fun openExternally(uri: Uri) {
        try {
            // When no app can handle the URI, the exception is swallowed.
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Exception) {
            // No app can open it — quietly do nothing.
        }
    }

    // ── The bottom bar follows the page ───────────────────────────────────
    private fun syncNav(url: String?) {
        if (url == null) return
        // A URL with no path is treated as the home page.
        val path = Uri.parse(url).path ?: "/"
        val id = when {
            path == "/" -> R.id.nav_home
            path.startsWith("/cart") || path.startsWith("/checkout") -> R.id.nav_cart
            path.startsWith("/account") || path.startsWith("/order") -> R.id.nav_account
            // The deals check must come before the plain /shop case: /shop?deals=1 selects the
            // deals tab, while /shop?page=2 selects the shop tab.
            path.startsWith("/shop") && Uri.parse(url).getQueryParameter("deals") == "1" -> R.id.nav_deals
            path.startsWith("/shop") -> R.id.nav_shop
            else -> -1   // a page without a tab of its own — leave the bar alone
        }
        // For example, /about yields -1 and the current tab stays selected.
        if (id != -1 && nav.selectedItemId != id) {
            syncingNav = true
            nav.selectedItemId = id
            syncingNav = false
        }
    }

    // ── Cart badge, read from the same localStorage key the site uses ─────
    private fun updateCartBadge() {
        // The script sums every value stored in the cart object. For {a:2,b:1} it returns "3" and
        // the badge shows 3. A missing key parses as '{}' and gives 0, and malformed JSON also
        // returns 0; either way the badge is removed. Any result that does not parse as an Int
        // also counts as 0.
        webView.evaluateJavascript(
            """(function(){try{var c=JSON.parse(localStorage.getItem('galaxen_cart_v1')||'{}');var n=0;for(var k in c){n+=c[k];}return n;}catch(e){return 0;}})()"""
        ) { raw ->
            val count = raw?.toIntOrNull() ?: 0
            if (count > 0) {
                nav.getOrCreateBadge(R.id.nav_cart).apply {
                    isVisible = true
                    number = count
                }
            } else {
                nav.removeBadge(R.id.nav_cart)
            }
        }
    }

    /**
     * Refreshes the badge every 1500 ms on the WebView's handler until onPause or the next
     * onResume removes it.
     */
    private val cartTicker = object : Runnable {
        override fun run() {
            updateCartBadge()
            webView.postDelayed(this, 1500)
        }
    }

    // ── Quiet "new version" check out of /app/version.json ────────────────
    private fun checkForUpdate() {
        val now = System.currentTimeMillis()
        // Six hours is 21,600,000 ms. Because the timestamp lives on this instance, a recreated
        // activity checks again.
        if (now - lastUpdateCheck < 6 * 60 * 60 * 1000L) return  // at most 4×/day
        lastUpdateCheck = now

        // The network request runs off the main thread, and every failure is swallowed by the
        // catch below.
        Thread {
            try {
                val conn = URL("$storeUrl/app/version.json").openConnection() as HttpURLConnection
                conn.connectTimeout = 6000
                conn.readTimeout = 6000
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                val remote = JSONObject(body)

                // A missing versionCode gives 0, which never exceeds the installed version, so no
                // dialog is shown.
                val latest = remote.optInt("versionCode", 0)
                val current = packageManager.getPackageInfo(packageName, 0).let {
                    // longVersionCode is narrowed to Int before comparison.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode.toInt()
                    else @Suppress("DEPRECATION") it.versionCode
                }
                if (latest <= current) return@Thread

                val required = remote.optBoolean("required", false)
                // Don't nag about a version they already dismissed — unless it's mandatory.
                val prefs = getSharedPreferences("update", Context.MODE_PRIVATE)
                val dismissed = prefs.getInt("dismissed", 0)
                // For example, with dismissed = 12, an optional version 12 is skipped but version
                // 13 is shown; a required version is shown in either case.
                if (!required && latest <= dismissed) return@Thread

                val rawLink = remote.optString("apkUrl", "$storeUrl/app")
                // A download link is followed only if it points to the store; otherwise the
                // store's /app page is used.
                val apkLink = Uri.parse(rawLink).let { if (isStoreUri(it)) it else Uri.parse("$storeUrl/app") }

                // The dialog has to be built on the UI thread.
                runOnUiThread {
                    showUpdate(latest, remote.optString("versionName"), remote.optString("note"), required, apkLink)
                }
            } catch (e: Exception) {
                // No network or no file — the app carries on exactly as it is.
            }
        }.start()
    }

    private fun showUpdate(latest: Int, name: String, note: String, required: Boolean, link: Uri) {
        // The check can finish after the activity has closed, and no dialog is shown then.
        if (isFinishing || isDestroyed) return
        val body = buildString {
            // A blank versionName falls back to the number, such as "13".
            append(getString(R.string.update_body, name.ifBlank { latest.toString() }))
            if (note.isNotBlank()) append("\n\n").append(note)
        }
        // A required update cannot be cancelled and has no "later" button, so only the update
        // button closes it.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.update_title)
            .setMessage(body)
            .setCancelable(!required)
            .setPositiveButton(R.string.update_now) { _, _ ->
                openExternally(link)
            }
        if (!required) {
            // "Later" records this version as dismissed, which silences it until a newer or
            // required version appears.
            dialog.setNegativeButton(R.string.update_later) { _, _ ->
                getSharedPreferences("update", Context.MODE_PRIVATE)
                    .edit().putInt("dismissed", latest).apply()
            }
        }
        dialog.show()
    }
}
