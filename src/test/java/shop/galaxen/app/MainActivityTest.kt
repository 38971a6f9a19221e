/*
 * Robolectric tests drive MainActivity, a WebView app for the store at HOME, through launch, app
 * links, page callbacks, tabs, back, file picking, rotation and the update prompt. Each test
 * starts the activity with launch or start. It then calls the WebView's WebViewClient and
 * WebChromeClient directly and reads back what the shadow recorded, such as the last loaded URL or
 * the reload count. Version checks use real HTTP: the companion sends every https URL to a local
 * server, and each test sets that server's reply in versionJson. settled waits for the background
 * check and drains the main looper before a test asserts.
 */
package shop.galaxen.app

import android.app.Activity
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/**
 * Store start page; tests build other store URLs by appending a path, e.g. HOME + "cart".
 */
private const val HOME = "https://galaxen.shop/"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    companion object {
        // The store's /app/version.json, served on this machine: every https URL is sent to this server.
        @Volatile var versionJson: String? = null
        /**
         * Counts hits on the version file across every test in the class and is never reset, so
         * tests read it before a step and compare after.
         */
        @Volatile var versionRequests = 0
        /**
         * Port 0 lets the OS pick a free port, read later from server.address.port; handlers run
         * on the server's own thread, which is why the shared fields are volatile.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/app/version.json") { ex ->
                versionRequests++
                val body = versionJson?.toByteArray()
                // A null versionJson gives a 404 with length -1, meaning no body; otherwise a 200
                // with the exact byte count, written in full before close.
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { b -> ex.responseBody.use { it.write(b) } }
                ex.close()
            }
            start()
        }

        init {
            // The JVM accepts a stream handler factory only once, so it is set in the companion's
            // init, which runs once per class loading; returning null for other protocols leaves
            // them to the default handlers.
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    // Only the path and query (u.file) are kept and the host and port are dropped,
                    // so /app/version.json on any https host reaches the local server, and every
                    // other path gets the server's 404.
                    override fun openConnection(u: URL) = URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
                }
            }
        }
    }

    /**
     * Each test begins with no version file, which the activity receives as a 404, unless the test
     * sets JSON before launching.
     */
    @Before
    fun noVersionFile() { versionJson = null }

    private val app get() = RuntimeEnvironment.getApplication()
    private val MainActivity.web get() = findViewById<WebView>(R.id.webview)
    private val MainActivity.nav get() = findViewById<BottomNavigationView>(R.id.bottom_nav)
    /**
     * The last URL passed to loadUrl; page callbacks called on the client do not change it, so
     * tests use it to prove whether the activity loaded something.
     */
    private val MainActivity.loaded get() = shadowOf(web).lastLoadedUrl
    private val MainActivity.client get() = shadowOf(web).webViewClient
    /**
     * Runs every task queued on the main looper, including tasks posted from other threads.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private val main get() = Intent(app, MainActivity::class.java)

    /** Runs [step], waits for the version check that it may begin, and runs what that posts back. */
    private fun <T> settled(step: () -> T): T {
        // Threads that appear during the step and keep the default Thread- name are taken to be
        // the version check and joined for up to 5 s each.
        val before = Thread.getAllStackTraces().keys
        return step().also {
            (Thread.getAllStackTraces().keys - before).filter { it.name.startsWith("Thread-") }.forEach { it.join(5000) }
            // Draining after the joins lets whatever the finished check posted, a dialog or
            // nothing, appear before the test asserts.
            idle()
        }
    }

    /**
     * setup drives the activity through create, start, resume and becoming visible; the controller
     * is returned so tests can pause, resume or recreate it.
     */
    private fun launch(intent: Intent = main) = settled { Robolectric.buildActivity(MainActivity::class.java, intent).setup() }
    private fun start(intent: Intent = main) = launch(intent).get()
    /**
     * An explicit intent with a VIEW action and a URL, as the system delivers an app link.
     */
    private fun link(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url), app, MainActivity::class.java)

    /**
     * Minimal request for the client callbacks; mainFrame false makes it a subresource, such as an
     * image.
     */
    private fun req(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Fixed load failure handed to onReceivedError.
     */
    private val error = object : WebResourceError() {
        override fun getErrorCode() = -2
        override fun getDescription() = "offline"
    }

    @Test
    fun startOpensStoreHome() {
        // Taking the launcher intent from the package manager checks that the manifest makes
        // MainActivity the launch entry.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val a = start(launcher)
        println("MainActivity opened ${a.loaded}")
        assertEquals(HOME, a.loaded)
        with(a.web.settings) {
            assertTrue(javaScriptEnabled && domStorageEnabled)
            assertTrue(userAgentString.endsWith(" GalaxeenApp/1.1"))
        }
    }

    @Test
    fun appLinkOpensStorePageElseHome() {
        // Both the bare host and the www host must resolve a browsable VIEW to MainActivity and be
        // loaded unchanged; a link to another site falls back to HOME.
        for (url in listOf("https://galaxen.shop/shop/lamp", "https://www.galaxen.shop/shop/lamp")) {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
            assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(view, 0)!!.activityInfo.name)
            assertEquals(url, start(link(url)).loaded)
        }
        assertEquals(HOME, start(link("https://example.com/shop")).loaded)
    }

    @Test
    fun storeLinksStayOthersGoOutNoAppDoesNothing() {
        val a = start()
        // False lets the WebView load store pages in place, and nothing is started.
        assertFalse(a.client.shouldOverrideUrlLoading(a.web, req("https://galaxen.shop/cart")))
        assertFalse(a.client.shouldOverrideUrlLoading(a.web, req("https://www.galaxen.shop/cart")))
        assertNull(shadowOf(a).nextStartedActivity)
        // Other sites, plain http on the store host and mailto all return true and go out as
        // ACTION_VIEW with the same URL.
        for (url in listOf("https://example.com/", "http://galaxen.shop/", "mailto:help@galaxen.shop")) {
            assertTrue(a.client.shouldOverrideUrlLoading(a.web, req(url)))
            val out = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to url, out.action to out.dataString)
        }
        // From here on, Robolectric's startActivity throws ActivityNotFoundException when nothing
        // resolves; the override must still return true and start nothing.
        shadowOf(app).checkActivities(true)
        assertTrue(a.client.shouldOverrideUrlLoading(a.web, req("mailto:help@galaxen.shop")))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun loadingShowsBarErrorShowsReconnectRetryReloads() {
        val a = start()
        val progress = a.findViewById<ProgressBar>(R.id.progress)
        val offline = a.findViewById<View>(R.id.offline)
        a.client.onPageStarted(a.web, HOME, null)
        assertEquals(View.VISIBLE, progress.visibility)
        shadowOf(a.web).webChromeClient.onProgressChanged(a.web, 40)
        assertEquals(40, progress.progress)
        // A subresource error leaves the offline view hidden; only the main-frame error on the
        // next call shows it and hides the progress bar.
        a.client.onReceivedError(a.web, req(HOME + "logo.png", mainFrame = false), error)
        assertEquals(View.GONE, offline.visibility)
        a.client.onReceivedError(a.web, req(HOME), error)
        assertEquals(View.VISIBLE to View.GONE, offline.visibility to progress.visibility)
        a.client.onPageFinished(a.web, HOME + "cart")
        assertEquals(R.id.nav_home, a.nav.selectedItemId)  // a failed page leaves the bar alone
        // Retry hides the offline view and reloads once; after another failure, a fresh page start
        // also hides it.
        a.findViewById<View>(R.id.retry).performClick()
        assertEquals(View.GONE, offline.visibility)
        assertEquals(1, shadowOf(a.web).reloadInvocations)
        a.client.onReceivedError(a.web, req(HOME), error)
        a.client.onPageStarted(a.web, HOME, null)
        assertEquals(View.GONE, offline.visibility)
    }

    @Test
    fun pullToRefreshReloadsUnlessPageScrolled() {
        val a = start()
        val swipe = a.findViewById<SwipeRefreshLayout>(R.id.swipe)
        // Drags from y 10 to 600 at x 100, far past the refresh distance, then releases.
        fun pull() {
            for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f,
                    MotionEvent.ACTION_MOVE to 600f, MotionEvent.ACTION_UP to 600f)) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
            }
            // Robolectric draws no frames: end the spinner's animation as the last frame would.
            ReflectionHelpers.callInstanceMethod<Any>((0 until swipe.childCount).map(swipe::getChildAt).first { it !is WebView }, "onAnimationEnd")
        }
        // Scrolled 300 px down, the pull must not reload; back at the top, the same pull reloads
        // exactly once.
        a.web.scrollY = 300
        pull()
        assertEquals(0, shadowOf(a.web).reloadInvocations)
        a.web.scrollY = 0
        pull()
        assertEquals(1, shadowOf(a.web).reloadInvocations)
    }

    @Test
    fun tabsOpenTheirPagesAndReselectLoadsAgain() {
        val a = start()
        // Each tab loads HOME plus its path; the list ends on home, so the later selection of
        // nav_home is a reselect.
        for ((id, path) in listOf(R.id.nav_shop to "shop", R.id.nav_deals to "shop?deals=1", R.id.nav_cart to "cart",
                R.id.nav_account to "account", R.id.nav_home to "")) {
            a.nav.selectedItemId = id
            assertEquals(HOME + path, a.loaded)
        }
        // With another page loaded and home still selected, selecting home again must load HOME
        // again.
        a.web.loadUrl(HOME + "about")
        a.nav.selectedItemId = R.id.nav_home
        assertEquals(HOME, a.loaded)
    }

    @Test
    fun barFollowsPageWithoutLoading() {
        val a = start()
        // Finished pages map to tabs by path: checkout to cart, order to account, the deals query
        // to deals, and unlisted paths such as about to shop; the path doubles as the assert
        // message.
        for ((path, id) in listOf("checkout/pay" to R.id.nav_cart, "" to R.id.nav_home, "order/7" to R.id.nav_account,
                "shop?deals=1" to R.id.nav_deals, "shop/lamps" to R.id.nav_shop, "about" to R.id.nav_shop)) {
            a.client.onPageFinished(a.web, HOME + path)
            assertEquals(path, id, a.nav.selectedItemId)
        }
        // The bar moved without any load: the last loaded URL is still the start page.
        assertEquals(HOME, a.loaded)
    }

    @Test
    fun cartBadgeShowsCountFromSiteCart() {
        val a = start()
        a.client.onPageFinished(a.web, HOME)
        val web = shadowOf(a.web)
        // The script reads the site's cart from localStorage; the callback gets the result as a
        // JSON string, so a number arrives as "3" and a string as "\"x\"".
        assertTrue(web.lastEvaluatedJavascript.contains("localStorage.getItem('galaxen_cart_v1')"))
        web.lastEvaluatedJavascriptCallback.onReceiveValue("3")
        assertEquals(3, a.nav.getBadge(R.id.nav_cart)!!.number)
        // Zero removes the badge, and a result that is not a number removes a badge set just
        // before it.
        web.lastEvaluatedJavascriptCallback.onReceiveValue("0")
        assertNull(a.nav.getBadge(R.id.nav_cart))
        web.lastEvaluatedJavascriptCallback.onReceiveValue("2")
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"x\"")
        assertNull(a.nav.getBadge(R.id.nav_cart))
    }

    @Test
    fun fileInputGetsPickedFileAndNewInputCancelsOld() {
        val a = start()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // first starts as an empty array, not null, so the null check below proves the old
        // callback was answered with null when the second chooser opened.
        var first: Array<Uri>? = arrayOf()
        var second: Array<Uri>? = null
        val chrome = shadowOf(a.web).webChromeClient
        assertTrue(chrome.onShowFileChooser(a.web, ValueCallback { first = it }, params))
        assertTrue(chrome.onShowFileChooser(a.web, ValueCallback { second = it }, params))
        assertNull(first)
        // The started picker carries the GET_CONTENT action from createIntent; a RESULT_OK reply
        // with one data URI must reach only the newest callback, as a one-element array.
        val pick = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        val photo = Uri.parse("content://media/photo/1")
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(photo), second!!.toList())
    }

    @Test
    fun backWalksStoreHistoryThenLeaves() {
        val a = start()
        shadowOf(a.web).pushEntryToHistory(HOME)  // pages the site went through
        shadowOf(a.web).pushEntryToHistory(HOME + "cart")
        // With a cart page above HOME in history, back goes back instead of closing.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(HOME, a.web.url)
        assertFalse(a.isFinishing)
        // With no history left, back finishes the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
        shadowOf(a.web).pushEntryToHistory(HOME + "shop")  // back in the app, where it only went to the background
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(HOME, a.web.url)
    }

    /**
     * The latest dialog Robolectric saw, or null if none was shown in this test.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?
    private fun message() = dialog()!!.findViewById<TextView>(android.R.id.message)!!.text.toString()
    /**
     * Idling after the click runs whatever the button posted, such as starting the download
     * intent.
     */
    private fun tap(button: Int) = dialog()!!.getButton(button).performClick().also { idle() }

    @Test
    fun newerVersionShowsNameAndNoteUpdateOpensLinkAtMostOncePerSixHours() {
        // versionCode 3 prompts, while 2 shows nothing in the test further down; the body is
        // update_body with the name, a blank line, then the note.
        versionJson = """{"versionCode":3,"versionName":"1.2","note":"Faster cart","apkUrl":"https://galaxen.shop/app/1.2.apk"}"""
        val c = launch()
        assertEquals(c.get().getString(R.string.update_body, "1.2") + "\n\nFaster cart", message())
        // The apk link is on the store host, so Update opens it as is.
        tap(BUTTON_POSITIVE)
        assertEquals("https://galaxen.shop/app/1.2.apk", shadowOf(c.get()).nextStartedActivity.dataString)
        // Pausing and resuming straight after a check must not fetch the file again, so the
        // request count stays the same.
        val asked = versionRequests
        settled { c.pause().resume() }
        assertEquals(asked, versionRequests)
    }

    @Test
    fun laterHidesThatVersionUnlessRequiredAndOffStoreLinkOpensStoreAppPage() {
        // With an empty versionName the body names the versionCode instead, and the prompt can be
        // cancelled.
        versionJson = """{"versionCode":3,"versionName":"","apkUrl":"https://example.com/x.apk"}"""
        val a = start()
        assertEquals(a.getString(R.string.update_body, "3"), message())
        assertTrue(shadowOf(dialog()).isCancelable)
        tap(BUTTON_NEGATIVE)
        // Later stores the version in the update preferences under dismissed, so the next start
        // shows no second dialog.
        assertEquals(3, app.getSharedPreferences("update", Context.MODE_PRIVATE).getInt("dismissed", 0))
        start()
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        // required overrides the dismissal: the prompt is shown again, cannot be cancelled and has
        // no Later button; since the apk link leaves the store host, Update opens the store's app
        // page.
        versionJson = """{"versionCode":3,"required":true,"apkUrl":"https://example.com/x.apk"}"""
        val b = start()
        assertFalse(shadowOf(dialog()).isCancelable)
        assertEquals(View.GONE, dialog()!!.getButton(BUTTON_NEGATIVE).visibility)
        tap(BUTTON_POSITIVE)
        assertEquals("https://galaxen.shop/app", shadowOf(b).nextStartedActivity.dataString)
    }

    @Test
    fun sameVersionNoFileOrBadFileShowNothing() {
        // A versionCode of 2, a 404 and unparsable text each cost exactly one request per start
        // and show no dialog.
        for (json in listOf("""{"versionCode":2}""", null, "not json")) {
            versionJson = json
            val asked = versionRequests
            start()
            assertEquals(asked + 1, versionRequests)
        }
        assertNull(dialog())
    }

    @Test
    fun rotationKeepsWebViewState() {
        val c = launch()
        // After recreate, the new activity must show and load the cart page rather than HOME.
        shadowOf(c.get().web).pushEntryToHistory(HOME + "cart")
        c.recreate()
        assertEquals(HOME + "cart", c.get().web.url)
        assertEquals(HOME + "cart", c.get().loaded)
    }
}
