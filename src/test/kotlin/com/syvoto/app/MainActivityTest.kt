/*
 * Runs MainActivity under Robolectric from the launcher intent and checks what each job leaves
 * behind: URLs loaded into its WebView, dialogs, toasts, started activities, permission requests,
 * download requests and stored preferences. Every test starts through launch(), which sets
 * permissions and the faked network before setup() and then drains the main looper. Tests then
 * drive the activity by calling its WebViewClient, WebChromeClient, download listener or
 * JavaScript bridge directly, because the shadow WebView only records loads and never finishes a
 * page by itself. Update checks run on background threads against WebsiteStub, whose version and
 * notes are shared by the whole JVM, so tests restore them in finally and joinUpdateChecks waits
 * for those threads after each test.
 */
package com.syvoto.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.DownloadManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.syvoto.website.WebsiteStub
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView

/** The jobs of shared/JOBS.md, each through MainActivity as Android launches it from the launcher. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Origin every expected URL is built on; its host is the one WebsiteStub reroutes to the local
     * server.
     */
    private val site = "https://campus-lodge.example"

    /**
     * Robolectric's application; permissions, shared preferences and the package manager are faked
     * and read through it.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    // Job 1
    @Test
    fun launchShowsSplashAndLoadsHomePage() {
        val activity = launch().get()
        // The splash is the first dialog shown during setup and must still be up after launch()
        // has drained the looper.
        val splash = ShadowDialog.getShownDialogs().first()
        assertTrue(splash.isShowing)
        assertTrue("Lakeview Lodge" in texts(splash.window!!.decorView))
        assertNotNull(find<ImageView>(splash.window!!.decorView).single().drawable)

        val web = webView(activity)
        // Page script reaches native code only through the interface registered under this exact
        // name.
        assertNotNull(shadowOf(web).getJavascriptInterface("AlBurhanAndroid"))
        assertEquals("$site/login", shadowOf(web).lastLoadedUrl)

        // Only a finished page takes the splash down, so onPageFinished is called by hand here.
        finish(web, "$site/login")
        assertFalse(splash.isShowing)
    }

    // Job 2
    @Test
    fun offlineScreenRetriesOnceOnline() {
        // No validated internet capability at launch, so the activity shows its offline screen.
        val activity = launch(online = false).get()
        assertTrue("No Internet Connection" in texts(content(activity)))
        val retry = find<Button>(content(activity)).single { it.text == "Retry" }

        // While still offline, Retry only toasts; after the network is set online, the same button
        // removes the screen and loads the start page.
        retry.performClick()
        assertEquals("Still offline. Please check your connection.", ShadowToast.getTextOfLatestToast())

        setNetwork(online = true)
        retry.performClick()
        assertFalse("No Internet Connection" in texts(content(activity)))
        assertEquals("$site/login", shadowOf(webView(activity)).lastLoadedUrl)
    }

    @Test
    fun offlineScreenComesWithPageErrorAndGoesOnResume() {
        val controller = launch()
        val activity = controller.get()
        val web = webView(activity)

        // A refused connection; the same error is sent first for a subresource and then for a
        // main-frame request.
        val failure = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        }
        // A failing image leaves the page; a failing page shows the offline screen.
        shadowOf(web).webViewClient.onReceivedError(web, request("$site/img/logo.png", mainFrame = false), failure)
        assertFalse("No Internet Connection" in texts(content(activity)))
        shadowOf(web).webViewClient.onReceivedError(web, request("$site/member/fees"), failure)
        // idle() runs whatever the error handler posted to the main looper before the screen is
        // checked.
        idle()
        assertTrue("No Internet Connection" in texts(content(activity)))

        // pause().resume() drives onPause and onResume; resuming while online takes the offline
        // screen away, and the resume also starts an update check.
        controller.pause().resume()
        assertFalse("No Internet Connection" in texts(content(activity)))
    }

    // Job 3
    @Test
    fun notificationUrlInsideSiteIsLoaded() {
        // A notification_url on the site replaces the start page at launch.
        val controller = launch(launcher().putExtra("notification_url", "$site/member/notices/7"))
        val web = webView(controller.get())
        assertEquals("$site/member/notices/7", shadowOf(web).lastLoadedUrl)

        // onNewIntent must reject a host that only starts with the site's host:
        // campus-lodge.example.evil fails the check, so lastLoadedUrl stays on notices/7, while a
        // real site URL is loaded at once.
        controller.newIntent(Intent().putExtra("notification_url", "https://campus-lodge.example.evil/x"))
        assertEquals("$site/member/notices/7", shadowOf(web).lastLoadedUrl)
        controller.newIntent(Intent().putExtra("notification_url", "$site/member/fees"))
        assertEquals("$site/member/fees", shadowOf(web).lastLoadedUrl)

        // An off-site URL at launch is not loaded; the activity falls back to /login.
        val offSite = launch(launcher().putExtra("notification_url", "https://elsewhere.example/"))
        assertEquals("$site/login", shadowOf(webView(offSite.get())).lastLoadedUrl)
    }

    // Job 4
    @Test
    fun siteLinksStayAndOtherLinksGoToSystem() {
        val activity = launch().get()
        val web = webView(activity)
        val client = shadowOf(web).webViewClient

        // false keeps an on-site link inside the WebView, and no activity is started for it.
        assertFalse(client.shouldOverrideUrlLoading(web, request("$site/member/rooms")))
        assertNull(shadowOf(activity).nextStartedActivity)

        // For another host the call returns true and passes the URL to the system as an
        // ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://maps.example/lodge")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://maps.example/lodge", started.dataString)
    }

    @Test
    fun backGoesBackInHistoryElseCloses() {
        val activity = launch().get()
        val web = webView(activity)

        // With history, one back press calls goBack exactly once and the activity stays; with
        // none, the same press finishes it.
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backOnOfflineScreenRetriesWhenOnlineElseCloses() {
        val activity = launch(online = false).get()
        // The network returns after launch while the offline screen is still up, so back retries
        // instead of closing.
        setNetwork(online = true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse("No Internet Connection" in texts(content(activity)))
        assertEquals("$site/login", shadowOf(webView(activity)).lastLoadedUrl)

        // A second activity in the same test; launch() set the network offline again, so back has
        // nothing to retry and finishes.
        val offline = launch(online = false).get()
        offline.onBackPressedDispatcher.onBackPressed()
        assertTrue(offline.isFinishing)
    }

    // Job 5: at density 1 the 96 dp threshold is 96 px.
    @Test
    fun longPullAtTopReloads() {
        val web = webView(launch().get())
        // The drag goes from y 20 to y 170, 150 px, past the 96 px threshold, so exactly one
        // reload.
        pull(web, dy = 150f)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun shortSidewaysInteractiveOrOfflinePullDoesNotReload() {
        val activity = launch().get()
        val web = webView(activity)

        // 80 px falls short of 96; 150 px down with 130 px sideways is still taken as a sideways
        // drag, so the vertical distance alone does not decide.
        pull(web, dy = 80f)
        pull(web, dy = 150f, dx = 130f)
        // A link under the finger makes the touch interactive, and such a pull must not reload
        // either.
        shadowOf(web).setHitTestResult(
            ShadowWebView.createHitTestResult(WebView.HitTestResult.ANCHOR_TYPE, "$site/x")
        )
        pull(web, dy = 150f)
        assertEquals(0, shadowOf(web).reloadInvocations)

        // Clearing the hit test leaves only the network to block the next pull; offline, the pull
        // shows the offline screen instead of reloading.
        shadowOf(web).setHitTestResult(
            ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null)
        )
        setNetwork(online = false)
        pull(web, dy = 150f)
        assertEquals(0, shadowOf(web).reloadInvocations)
        assertTrue("No Internet Connection" in texts(content(activity)))
    }

    // Job 6
    @Test
    fun downloadCarriesSessionAndGetsAPdfName() {
        val activity = launch().get()
        val web = webView(activity)
        // Session cookie for the site, set so the download request can be checked for it.
        CookieManager.getInstance().setCookie(site, "lodge_session=abc123")
        val listener = shadowOf(web).downloadListener

        // Arguments are url, user agent, Content-Disposition, MIME type and length; the file name
        // here comes from Content-Disposition.
        listener.onDownloadStart(
            "$site/member/reports/9", "LodgeAgent/1", "attachment; filename=\"fees-march.pdf\"", "application/pdf", 10
        )
        assertEquals("PDF download started", ShadowToast.getTextOfLatestToast())
        val manager = activity.getSystemService(DownloadManager::class.java)
        // The shadow DownloadManager keeps enqueued requests in order, so index 0 is this first
        // download.
        val guessed = shadowOf(shadowOf(manager).getRequest(0))
        assertEquals("fees-march.pdf", guessed.title)
        val headers = guessed.requestHeaders.associate { it.first to it.second }
        assertEquals("lodge_session=abc123", headers["Cookie"])
        assertEquals("LodgeAgent/1", headers["User-Agent"])
        // Referer is the WebView's current URL, /login, the last page the shadow recorded.
        assertEquals("$site/login", headers["Referer"])

        // No name from the page or the URL: the timestamped .pdf name.
        listener.onDownloadStart("$site/member/reports/", "LodgeAgent/1", null, null, 10)
        val title = shadowOf(shadowOf(manager).getRequest(1)).title.toString()
        // The title is also the failure message, so a mismatch prints it; \d+ accepts a timestamp
        // of any length.
        assertTrue(title, title.matches(Regex("al-burhan-report-\\d+\\.pdf")))

        // An unparsable URL gives the failure toast, and no exception escapes the listener.
        listener.onDownloadStart("not a url", null, null, null, 0)
        assertEquals("PDF download failed", ShadowToast.getTextOfLatestToast())
    }

    // Job 7
    @Test
    fun imageUploadTakesCameraPhotoAfterPermission() {
        val activity = launch().get()
        // Each callback answer is appended, so the list shows both how many answers came and what
        // they were; a null entry means cancelled.
        val answers = mutableListOf<Array<Uri>?>()
        // An image accept type leads to the Camera / Gallery choice and not straight to a picker.
        choose(activity, answers, "image/*")

        val choice = ShadowAlertDialog.getLatestAlertDialog()
        assertArrayEquals(arrayOf("Camera", "Gallery / Files"), shadowOf(choice).items.map { it.toString() }.toTypedArray())
        // Choosing Camera without the permission only requests CAMERA; no capture is started yet.
        shadowOf(choice).clickOnItem(0)
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), asked.requestedPermissions)
        shadowOf(activity).nextStartedActivity

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        // After the grant the test picks Camera again from the latest dialog, and this time
        // ACTION_IMAGE_CAPTURE starts.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The URI the activity created for the photo; the page must get this same URI back.
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!

        // RESULT_OK with no data: the camera writes to EXTRA_OUTPUT, so the answer is the URI the
        // activity already holds.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertEquals(photo, answers.single()!!.single())
        // Exactly one update on the resolver, setting IS_PENDING to 0 on the photo, which makes
        // the pending MediaStore entry visible.
        val published = shadowOf(activity.contentResolver).updateStatements.single()
        assertEquals(photo, published.uri)
        assertEquals(0, published.contentValues.getAsInteger(MediaStore.Images.Media.IS_PENDING))
    }

    @Test
    fun cancelledPhotoIsRemovedAndOtherFilesUseSystemPicker() {
        // Granted before launch, so choosing Camera starts the capture with no permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = launch().get()
        val answers = mutableListOf<Array<Uri>?>()
        choose(activity, answers, "image/png")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // A cancel deletes the unused photo entry and answers the page with null, which releases
        // its chooser.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(photo), shadowOf(activity.contentResolver).deletedUris)
        assertNull(answers.single())

        answers.clear()
        // Accept types of an empty string and .pdf are not images, so the system picker opens
        // directly; MODE_OPEN_MULTIPLE must set EXTRA_ALLOW_MULTIPLE.
        choose(activity, answers, "", ".pdf", mode = WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)
        val picker = shadowOf(activity).nextStartedActivityForResult.intent
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val first = Uri.parse("content://docs/1")
        val second = Uri.parse("content://docs/2")
        // Several picks arrive as ClipData items rather than as the intent's data, and both must
        // reach the page in their order.
        val picked = Intent().apply {
            clipData = ClipData.newRawUri("files", first).apply { addItem(ClipData.Item(second)) }
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked)
        assertArrayEquals(arrayOf(first, second), answers.single())
    }

    // Job 8
    @Test
    fun pushTokenIsSavedAndPostedAfterNonLoginPages() {
        val web = webView(launch().get())
        // With notifications granted, setup already fetched the token and stored it in these
        // preferences.
        val token = app.getSharedPreferences("al_burhan", 0).getString("fcm_token", null)
        assertFalse(token.isNullOrBlank())

        // After a finished member page, the last script posts the token to /member/device-token,
        // with the token embedded as a JSON-quoted string.
        finish(web, "$site/member/dashboard")
        val posted = shadowOf(web).lastEvaluatedJavascript
        assertTrue(posted.contains("'/member/device-token'"))
        assertTrue(posted.contains("method: 'POST'"))
        assertTrue(posted.contains(JSONObject.quote(token)))

        // Another script runs after /login and replaces the last one, and it carries no POST.
        finish(web, "$site/login")
        assertFalse(shadowOf(web).lastEvaluatedJavascript.contains("method: 'POST'"))
    }

    @Test
    fun pushTokenComesAfterNotificationPermissionAnswerEvenIfDenied() {
        // Without POST_NOTIFICATIONS, launch asks for it and stores no token until the answer
        // comes.
        val activity = launch(notifications = false).get()
        val asked = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions)
        assertNull(app.getSharedPreferences("al_burhan", 0).getString("fcm_token", null))

        activity.onRequestPermissionsResult(
            asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        // Even a denial lets the fetch go ahead; idle() runs the posted completion that stores the
        // token.
        idle()
        assertNotNull(app.getSharedPreferences("al_burhan", 0).getString("fcm_token", null))
    }

    // Job 9
    @Test
    fun logoutDeletesTokenThenResubmitsForm() {
        val web = webView(launch().get())
        val token = app.getSharedPreferences("al_burhan", 0).getString("fcm_token", null)!!
        // The object page script calls; calling its methods here stands in for calls from the
        // page.
        val bridge = shadowOf(web).getJavascriptInterface("AlBurhanAndroid") as MainActivity.AndroidBridge

        // idle is held back so the hook script is read before anything posted later replaces the
        // last evaluated script.
        finish(web, "$site/member/dashboard", idle = false)
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("__alBurhanLogoutHookInstalled"))
        idle()

        // The page's logout hook calls logoutWithToken, and the activity answers with a DELETE
        // carrying the token.
        bridge.logoutWithToken()
        idle()
        val delete = shadowOf(web).lastEvaluatedJavascript
        assertTrue(delete.contains("method: 'DELETE'") && delete.contains(JSONObject.quote(token)))

        // Between logoutWithToken and logoutDeleteFinished, a finished member page must not post
        // the token again.
        finish(web, "$site/member/dashboard")
        assertFalse(shadowOf(web).lastEvaluatedJavascript.contains("method: 'POST'"))

        // Once the delete is done, the activity sets the allow flag so the page's own logout can
        // go through.
        bridge.logoutDeleteFinished()
        idle()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("window.__alBurhanAllowLogout = true"))

        // Reaching /login ends the logout, so the next member page posts the token again.
        finish(web, "$site/login")
        finish(web, "$site/member/dashboard")
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("method: 'POST'"))
    }

    // Job 10
    @Test
    fun newerVersionOffersUpdate() {
        // WebsiteStub's fields are shared by the whole JVM, so they are restored in finally, or
        // later tests would be offered 1.1.
        WebsiteStub.releaseNotes = "Room booking is faster."
        WebsiteStub.version = "1.1"
        try {
            val activity = launch().get()
            // Joins the background check first; 1.1 must compare as newer than the installed
            // version, so a dialog is expected.
            val dialog = awaitUpdateCheck()!!
            assertEquals("New Update Available", shadowOf(dialog).title)
            assertTrue(shadowOf(dialog).message.contains("Version: 1.1\n\nRoom booking is faster."))

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            idle()
            val opened = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            // The positive button opens the download_url from the stub's JSON with ACTION_VIEW.
            assertEquals("${WebsiteStub.origin}/download-app/file", opened.dataString)
        } finally {
            WebsiteStub.version = "1.0"
            WebsiteStub.releaseNotes = ""
        }
        // With 1.0 restored, a fresh launch shows no dialog; launch() cleared the earlier one, so
        // null here means none was shown.
        launch()
        assertNull(awaitUpdateCheck())
    }

    @Test
    fun versionsCompareByNumericParts() {
        // Installed versionName for this test, the side every served version is compared against.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "1.9"
        val offered = mutableMapOf<String, Boolean>()
        try {
            // Parts compare as numbers: 1.10 beats 1.9 because 10 > 9, and 2.x wins on 2 > 1 at
            // the first part; 1.9.0 and 1.9-beta must not count as newer than 1.9.
            for (version in listOf("1.10", "1.9.0", "2.x", "1.9-beta")) {
                WebsiteStub.version = version
                launch()
                // launch() reset the dialogs, so a non-null result can only come from this
                // version's check.
                offered[version] = awaitUpdateCheck() != null
            }
        } finally {
            WebsiteStub.version = "1.0"
        }
        assertEquals(mapOf("1.10" to true, "1.9.0" to false, "2.x" to true, "1.9-beta" to false), offered)
    }

    // Job 11
    @Test
    fun recreateRestoresHistoryInsteadOfReloading() {
        val controller = launch()
        // Two entries in the shadow's history, the last being the current page.
        shadowOf(webView(controller.get())).pushEntryToHistory("$site/login")
        shadowOf(webView(controller.get())).pushEntryToHistory("$site/member/fees")

        // recreate() saves and restores state into a new activity; the restored WebView must sit
        // on /member/fees, not on /login from a fresh load.
        controller.recreate()
        assertEquals("$site/member/fees", webView(controller.get()).url)
    }

    /**
     * The intent the launcher sends, taken from the package manager.
     */
    private fun launcher(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Launches MainActivity the way Android does, with the website stand-in serving the site. */
    private fun launch(
        intent: Intent = launcher(),
        online: Boolean = true,
        notifications: Boolean = true
    ): ActivityController<MainActivity> {
        WebsiteStub.origin // the first touch starts the stand-in and routes the site to it
        // Granting ahead of setup means no notification request is made; passing false leaves the
        // permission missing so the activity asks.
        if (notifications) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        setNetwork(online)
        // Forgets earlier dialogs, so getLatestAlertDialog sees only ones from this launch.
        ShadowAlertDialog.reset()
        // setup() runs create, start, postCreate, resume and visible; idle() then drains what
        // those steps posted.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }
    }

    /**
     * Replaces the active network's capabilities: INTERNET and VALIDATED when online, an empty set
     * when offline.
     */
    private fun setNetwork(online: Boolean) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
    }

    /** Lets the update checks of launch and resume finish, so that none runs into the next test. */
    @After
    fun joinUpdateChecks() {
        // Joins every thread whose name starts with Thread-, the JVM's default name for a plain
        // Thread, waiting up to 15 s each; one still running after that is left alone.
        Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") }.forEach { it.join(15_000) }
    }

    /** Waits for the update checks that the launch started, and returns the dialog they showed. */
    private fun awaitUpdateCheck(): AlertDialog? {
        joinUpdateChecks()
        idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /**
     * Runs every task queued on the main looper, including those posted by background threads that
     * have already ended.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun content(activity: Activity): ViewGroup = activity.findViewById(android.R.id.content)

    /**
     * The activity must put the WebView first in the content frame, or this cast fails.
     */
    private fun webView(activity: Activity) = content(activity).getChildAt(0) as WebView

    /**
     * Stands in for a page load finishing by calling onPageFinished directly, then drains the
     * looper unless told not to.
     */
    private fun finish(web: WebView, url: String, idle: Boolean = true) {
        shadowOf(web).webViewClient.onPageFinished(web, url)
        if (idle) idle()
    }

    private inline fun <reified T : View> find(view: View): List<T> = views(view).filterIsInstance<T>()

    /**
     * Depth-first, parent before children, the root included.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } }
            ?: emptyList())

    private fun texts(view: View) = find<TextView>(view).map { it.text.toString() }

    /**
     * A GET with a gesture and no headers; only the URL and the main-frame flag vary.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * One DOWN, MOVE, UP gesture from (100, 20), with MOVE and UP at the full offset: dy 150 and
     * dx 0 end at (100, 170), all at one timestamp.
     */
    private fun pull(web: WebView, dy: Float, dx: Float = 0f) {
        val time = SystemClock.uptimeMillis()
        for ((action, fraction) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f)) {
            val event = MotionEvent.obtain(time, time, action, 100f + dx * fraction, 20f + dy * fraction, 0)
            web.dispatchTouchEvent(event)
            // obtain() takes events from a pool, so each is returned after dispatch.
            event.recycle()
        }
    }

    /**
     * Calls onShowFileChooser as a page would, with the given accept types and mode; mode 0 is
     * MODE_OPEN.
     */
    private fun choose(activity: Activity, answers: MutableList<Array<Uri>?>, vararg accept: String, mode: Int = 0) {
        val web = webView(activity)
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = mode
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        shadowOf(web).webChromeClient.onShowFileChooser(web, ValueCallback { answers += it }, params)
    }
}
