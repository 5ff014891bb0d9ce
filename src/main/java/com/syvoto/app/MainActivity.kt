/*
 * Hosts one full-screen WebView for a fixed website and adds native pieces the page cannot provide
 * itself: a splash dialog, an offline overlay with Retry, pull-to-refresh, camera and file
 * uploads, downloads that carry cookies, Firebase push-token sync and an update prompt. Finished
 * page loads drive most of the state: onPageFinished records lastLoadedUrl, clears the splash and
 * offline views, injects a logout hook and posts the push token. Logout is a round trip: injected
 * script holds back the site's logout form, the bridge deletes the token through the page, and
 * then the form is submitted again. Uploads share fileCallback, pendingFileChooserParams and
 * pendingCameraUri, which each exit path resets.
 */
package com.syvoto.app

import android.Manifest
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.firebase.messaging.FirebaseMessaging
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Extends FragmentActivity, so it can use registerForActivityResult and onBackPressedDispatcher.
 * File and camera pickers still go through startActivityForResult and onActivityResult, matched by
 * request code.
 */
class MainActivity : FragmentActivity() {

    companion object {

        /**
         * Log tag used by every Log call in this class.
         */
        private const val TAG = "SyvoTo"

        /**
         * Private SharedPreferences file that keeps the last push token. syncFcmTokenToWebsite and
         * removeFcmTokenFromWebsite can still find the token after a process restart, when
         * pendingFcmToken is null.
         */
        private const val PREF_NAME = "al_burhan"

        private const val FCM_TOKEN = "fcm_token"

        /**
         * Intent extra read by loadInitialPage and onNewIntent. Its value is opened only if it is
         * non-blank and passes isAllowedWebsiteUrl. Otherwise loadInitialPage falls back to
         * homeUrl and onNewIntent leaves the current page alone.
         */
        private const val NOTIFICATION_URL = "notification_url"

        /**
         * onActivityResult checks this code first to route a camera result. It must differ from
         * fileRequestCode (1001), or camera results would be read as file picker results.
         */
        private const val CAMERA_REQUEST_CODE = 1002

        /**
         * Bundle key where onSaveInstanceState stores the MediaStore uri of a photo in progress,
         * so a recreated activity can still finish that upload.
         */
        private const val PENDING_CAMERA_URI = "pending_camera_uri"

        /**
         * Request code matched in onRequestPermissionsResult for the notification permission
         * prompt.
         */
        private const val NOTIFICATION_PERMISSION_REQUEST_CODE = 1010

        private const val PULL_REFRESH_TRIGGER_DP = 140f

    }

    /**
     * Created by createWebView at the start of onCreate. Methods that may run outside that window
     * (onResume, installLogoutHook, the token and logout helpers, onDestroy) check isInitialized
     * first.
     */
    private lateinit var webView: WebView

    /**
     * Callback handed over by the WebView's file chooser. It has to be answered through
     * onReceiveValue, with uris or with null, before it is dropped. That is why each cancel and
     * error path sends null and then clears it.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    /**
     * Chooser parameters kept between onShowFileChooser and the source dialog.
     * launchNormalFileChooser builds its intent from them later, and openPendingCamera uses them
     * to tell whether an upload is still waiting.
     */
    private var pendingFileChooserParams: WebChromeClient.FileChooserParams? = null

    /**
     * MediaStore row created for a camera shot before the camera app starts. onActivityResult
     * publishes it on success and deletes it on failure.
     */
    private var pendingCameraUri: Uri? = null

    /**
     * Request code for the ordinary file chooser. onActivityResult checks it after the camera
     * code.
     */
    private val fileRequestCode = 1001

    /**
     * First page opened when no valid notification url is given. Retry and the back handler also
     * fall back to it when lastLoadedUrl is null.
     */
    private val homeUrl = "https://campus-lodge.example/login"

    /**
     * Splash dialog that covers the WebView until a page finishes loading or the offline overlay
     * appears. hideSplashScreen sets it back to null.
     */
    private var splashDialog: Dialog? = null

    /**
     * Offline overlay added on top of the WebView. It is non-null while the overlay is shown, and
     * showOfflineScreen, onResume and the back handler read it as the offline flag.
     */
    private var offlineView: View? = null

    /**
     * Url that Retry and the offline back handler reopen. It is updated on each finished page,
     * each main-frame error and each accepted notification url.
     */
    private var lastLoadedUrl: String? = null

    /**
     * Spinner attached to the window's decor view during a pull. showPullRefreshIndicator creates
     * it on demand; hidePullRefreshIndicator removes it and sets it to null, so each gesture gets
     * a new view.
     */
    private var pullRefreshIndicator: ProgressBar? = null

    /**
     * Screen coordinates of the ACTION_DOWN that started the current gesture. Every pull distance
     * is measured from this point.
     */
    private var touchStartY = 0f

    private var touchStartX = 0f

    /**
     * Set during ACTION_MOVE once the pull has reached the trigger distance. ACTION_UP refreshes
     * only when it is true.
     */
    private var pullRefreshReady = false

    /**
     * True when the gesture began on a link, image or input. It turns off pull-to-refresh for that
     * whole gesture.
     */
    private var pullRefreshBlocked = false

    /**
     * Prevents a second reload within one gesture. It is reset on ACTION_DOWN and after ACTION_UP
     * or ACTION_CANCEL.
     */
    private var isPullRefreshTriggered = false

    /**
     * Set by showUpdateDialog and never reset, so it holds for the life of this activity instance.
     */
    private var updateDialogShown = false

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity is started. On grant it reopens the source chooser rather than the camera, so the
     * user picks again. On denial it answers the file callback with null, which releases the
     * page's file input, and clears the upload state.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { granted ->

            if (granted) {

                showImageSourceChooser()

            } else {

                Log.d(
                    TAG,
                    "Camera permission denied"
                )

                fileCallback?.onReceiveValue(
                    null
                )

                fileCallback = null

                pendingFileChooserParams = null

                pendingCameraUri = null
            }
        }

    private var logoutInProgress = false

    private var pendingFcmToken: String? = null

    /**
     * Pull-to-refresh is built on raw touch events instead of a refresh layout. The listener
     * always returns false, so the WebView still gets every event and scrolls, taps and selects
     * text as usual; this code only watches the events.
     */
    private fun setupPullToRefresh() {
        webView.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    touchStartY = event.rawY
                    touchStartX = event.rawX
                    // Decided once per gesture, from the WebView's hit test result at touch down.
                    pullRefreshBlocked = isInteractiveTouch(event.x, event.y)
                    isPullRefreshTriggered = false
                    pullRefreshReady = false
                    // Any indicator left over from an earlier gesture is removed before a new
                    // gesture starts.
                    hidePullRefreshIndicator()
                }

                MotionEvent.ACTION_MOVE -> {
                    // Returning false here still lets the WebView scroll; only the pull logic is
                    // skipped.
                    if (pullRefreshBlocked) return@setOnTouchListener false

                    // Positive when the finger moves down. A pull must exceed 12 px and be more
                    // vertical than horizontal by a factor of 1.25. For example, 60 px down with
                    // 40 px sideways passes (60 > 50), but 60 px down with 50 px sideways fails
                    // (60 is not above 62.5).
                    val distance = event.rawY - touchStartY
                    val horizontalDistance = kotlin.math.abs(event.rawX - touchStartX)
                    // A scrollY of 0 means the page is at its top, so the gesture is a pull at the
                    // top edge and not scrolling content back up.
                    val atTop = webView.scrollY <= 0
                    val verticalEnough = kotlin.math.abs(distance) > horizontalDistance * 1.25f

                    // Moves that fail these tests change nothing: the indicator keeps its last
                    // position and readiness keeps its last value.
                    if (atTop && distance > 12f && verticalEnough) {
                        showPullRefreshIndicator(distance)
                        // Readiness is recomputed on every move, so pulling past the trigger and
                        // then back above it cancels the refresh.
                        pullRefreshReady = distance >= pullRefreshTriggerPx()
                    }
                }

                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    val distance = event.rawY - touchStartY
                    val horizontalDistance = kotlin.math.abs(event.rawX - touchStartX)
                    val verticalEnough = kotlin.math.abs(distance) > horizontalDistance * 1.25f
                    // Every condition is checked again at release, because the finger may have
                    // moved between the last ACTION_MOVE and ACTION_UP. ACTION_CANCEL never
                    // refreshes.
                    val shouldRefresh =
                        event.actionMasked == MotionEvent.ACTION_UP &&
                            !pullRefreshBlocked &&
                            webView.scrollY <= 0 &&
                            distance >= pullRefreshTriggerPx() &&
                            verticalEnough &&
                            pullRefreshReady &&
                            !isPullRefreshTriggered

                    if (shouldRefresh) {
                        isPullRefreshTriggered = true
                        showPullRefreshLoadingIndicator()
                        if (isNetworkAvailable()) {
                            // reload keeps the current url and history entry. onPageFinished
                            // removes the loading spinner when the page is done.
                            webView.reload()
                        } else {
                            hidePullRefreshIndicator()
                            // While offline no reload is tried. The overlay takes over, and its
                            // Retry button loads lastLoadedUrl.
                            showOfflineScreen()
                        }
                    } else {
                        hidePullRefreshIndicator()
                    }

                    // Flags are cleared so the next gesture starts fresh, even if its ACTION_DOWN
                    // never arrives here.
                    isPullRefreshTriggered = false
                    pullRefreshReady = false
                    pullRefreshBlocked = false
                }
            }

            // Returning false leaves each event unconsumed, so the WebView handles it normally.
            false
        }
    }

    private fun pullRefreshTriggerPx(): Float {
        // The trigger is 96 dp in pixels. On a screen with density 2.625 that is 252 px.
        return resources.displayMetrics.density * 96f
    }

    // Touches on links, images and inputs must not start a pull-to-refresh
    private fun isInteractiveTouch(x: Float, y: Float): Boolean {
        // The type of the WebView's hit test result is compared against the link, phone, email,
        // image and editable-text kinds. Anything else, including plain text and blank space,
        // allows a pull.
        val hit = webView.hitTestResult
        return when (hit.type) {
            WebView.HitTestResult.ANCHOR_TYPE,
            WebView.HitTestResult.PHONE_TYPE,
            WebView.HitTestResult.EMAIL_TYPE,
            WebView.HitTestResult.IMAGE_TYPE,
            WebView.HitTestResult.SRC_ANCHOR_TYPE,
            WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE,
            WebView.HitTestResult.EDIT_TEXT_TYPE -> true
            else -> false
        }
    }

    /**
     * Adds the spinner directly to the window's decor view, so it floats above both the WebView
     * and any offline overlay, centred at the top with a 12 dp margin.
     */
    private fun showPullRefreshIndicator(distance: Float) {
        if (pullRefreshIndicator == null) {
            pullRefreshIndicator = ProgressBar(this).apply {
                isIndeterminate = true
                contentDescription = "Pull to refresh"
                alpha = 0f
            }

            val decorView = window.decorView as ViewGroup
            // FrameLayout params are used so that the gravity and topMargin take effect inside the
            // decor view.
            decorView.addView(
                pullRefreshIndicator,
                FrameLayout.LayoutParams(dpToPx(34), dpToPx(34), Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
                    topMargin = dpToPx(12)
                }
            )
        }

        pullRefreshIndicator?.let { indicator ->
            val progress = ((distance - 12f) / (pullRefreshTriggerPx() - 12f)).coerceIn(0f, 1f)
            indicator.alpha = progress
            // The spinner moves down at 45% of the finger's travel, capped at 68 dp. At density
            // 2.625 a 132 px pull moves it 59.4 px, and the cap is 178 px.
            indicator.translationY = (distance * 0.45f).coerceAtMost(dpToPx(68).toFloat())
        }
    }

    /**
     * Used when a refresh fires. If no spinner exists yet, one is created as if the pull were
     * exactly at the trigger distance. It is then pinned fully opaque at 30 dp down while the page
     * reloads.
     */
    private fun showPullRefreshLoadingIndicator() {
        val indicator = pullRefreshIndicator ?: run {
            showPullRefreshIndicator(pullRefreshTriggerPx())
            pullRefreshIndicator
        } ?: return

        indicator.alpha = 1f
        indicator.translationY = dpToPx(30).toFloat()
    }

    /**
     * Removes the spinner from whatever parent holds it and forgets it. It does nothing when no
     * spinner exists, so touch down, page finish and the offline screen can all call it freely.
     */
    private fun hidePullRefreshIndicator() {
        pullRefreshIndicator?.let { indicator ->
            (indicator.parent as? ViewGroup)?.removeView(indicator)
        }
        pullRefreshIndicator = null
    }

    /**
     * Order matters. The WebView must exist before the touch listener and the back handler are
     * attached, and the splash is shown before the first load so it covers the empty WebView. The
     * branch at the end chooses the first content: the offline overlay, a restored WebView state,
     * or the initial page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(
            savedInstanceState
        )

        // A camera app still open when the activity was recreated returns its photo here.
        pendingCameraUri =
            savedInstanceState?.getParcelable(
                PENDING_CAMERA_URI
            )

        createWebView()
        setupPullToRefresh()

        showSplashScreen()

        // From Android 13 on, notifications need the runtime POST_NOTIFICATIONS permission. If it
        // is already held the token is fetched now; otherwise it is fetched once the prompt is
        // answered in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            if (
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
            ) {

                getFirebaseToken()

            } else {

                requestNotificationPermission()
            }

        } else {

            getFirebaseToken()
        }
        
        // Check for app updates
        checkForAppUpdate()

        setupBackButton()

        // Connectivity is read once here and used by the branch below.
        val hasNetwork =
            isNetworkAvailable()

        when {

            // When offline, the saved WebView state is not restored and no page is loaded. Only
            // lastLoadedUrl is set, so Retry knows what to open.
            !hasNetwork -> {

                lastLoadedUrl =
                    savedInstanceState
                        ?.let {
                            webView.url
                        }
                        ?: homeUrl

                showOfflineScreen()
            }

            // After recreation, the WebView's history and current page come back from the bundle
            // written in onSaveInstanceState. The notification extra is not read again, so the
            // same notification url is not reopened.
            savedInstanceState != null -> {

                webView.restoreState(
                    savedInstanceState
                )
            }

            else -> {

                loadInitialPage()
            }
        }
    }

    /**
     * Opens a url from the notification extra only if it passes isAllowedWebsiteUrl. A blank,
     * missing or outside url falls back to homeUrl. lastLoadedUrl is set in both the offline and
     * online branches, so Retry later opens the same target.
     */
    private fun loadInitialPage() {

        val targetUrl =
            intent.getStringExtra(
                NOTIFICATION_URL
            )
                ?.takeIf {
                    it.isNotBlank() &&
                        isAllowedWebsiteUrl(
                            it
                        )
                }
                ?: homeUrl

        if (!isNetworkAvailable()) {

            lastLoadedUrl =
                targetUrl

            showOfflineScreen()

            return
        }

        // A leftover offline overlay is removed before loading, because it would otherwise hide
        // the page.
        hideOfflineScreen()

        lastLoadedUrl =
            targetUrl

        webView.loadUrl(
            targetUrl
        )
    }

    /**
     * Builds the splash in code from the app's launcher icon and two labels. It is a dialog, so it
     * sits above the activity's content until hideSplashScreen dismisses it. A second call while
     * it is showing does nothing.
     */
    private fun showSplashScreen() {

        if (splashDialog?.isShowing == true) {

            return
        }

        splashDialog =
            Dialog(
                this
            ).apply {

                requestWindowFeature(
                    Window.FEATURE_NO_TITLE
                )

                // Not cancelable, so back presses and outside taps cannot close it; only
                // hideSplashScreen does.
                setCancelable(
                    false
                )

                setCanceledOnTouchOutside(
                    false
                )

                val root =
                    LinearLayout(
                        this@MainActivity
                    ).apply {

                        orientation =
                            LinearLayout.VERTICAL

                        gravity =
                            Gravity.CENTER

                        // These padding values are raw pixels, not dp.
                        setPadding(
                            32,
                            32,
                            32,
                            32
                        )

                        setBackgroundColor(
                            Color.WHITE
                        )
                    }

                // The logo is the app's own launcher icon, loaded through the package manager and
                // shown 180 dp square.
                val logo =
                    ImageView(
                        this@MainActivity
                    ).apply {

                        setImageDrawable(
                            applicationInfo
                                .loadIcon(
                                    packageManager
                                )
                        )

                        scaleType =
                            ImageView.ScaleType
                                .CENTER_INSIDE

                        contentDescription =
                            "Al Burhan Hostel logo"
                    }

                root.addView(
                    logo,
                    LinearLayout.LayoutParams(
                        dpToPx(
                            180
                        ),
                        dpToPx(
                            180
                        )
                    ).apply {

                        gravity =
                            Gravity.CENTER
                    }
                )

                root.addView(
                    TextView(
                        this@MainActivity
                    ).apply {

                        text =
                            "Lakeview Lodge"

                        textSize =
                            23f

                        typeface =
                            Typeface.DEFAULT_BOLD

                        gravity =
                            Gravity.CENTER

                        setTextColor(
                            Color.rgb(
                                17,
                                24,
                                39
                            )
                        )

                        setPadding(
                            0,
                            18,
                            0,
                            0
                        )
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams
                            .MATCH_PARENT,
                        ViewGroup.LayoutParams
                            .WRAP_CONTENT
                    )
                )

                root.addView(
                    TextView(
                        this@MainActivity
                    ).apply {

                        text =
                            "Hostel Management System"

                        textSize =
                            14f

                        gravity =
                            Gravity.CENTER

                        setTextColor(
                            Color.rgb(
                                107,
                                114,
                                128
                            )
                        )

                        setPadding(
                            0,
                            6,
                            0,
                            0
                        )
                    },
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams
                            .MATCH_PARENT,
                        ViewGroup.LayoutParams
                            .WRAP_CONTENT
                    )
                )

                setContentView(
                    root
                )

                // The window is made white and full screen so the splash covers the WebView
                // completely.
                window?.apply {

                    setBackgroundDrawable(
                        ColorDrawable(
                            Color.WHITE
                        )
                    )

                    setLayout(
                        ViewGroup.LayoutParams
                            .MATCH_PARENT,
                        ViewGroup.LayoutParams
                            .MATCH_PARENT
                    )
                }
            }

        // show() can throw, for example when the window token is not valid. The failure is logged
        // and the splash is dropped, so startup continues without it.
        try {

            splashDialog?.show()

            // The layout is applied again after show(), once the dialog window is attached and its
            // size can take effect.
            splashDialog
                ?.window
                ?.setLayout(
                    ViewGroup.LayoutParams
                        .MATCH_PARENT,
                    ViewGroup.LayoutParams
                        .MATCH_PARENT
                )

        } catch (e: Exception) {

            Log.e(
                TAG,
                "Could not show splash screen",
                e
            )

            splashDialog = null
        }
    }

    /**
     * Errors from dismiss, such as a window already gone during teardown, are ignored. The field
     * is cleared either way so that showSplashScreen can build a new dialog later.
     */
    private fun hideSplashScreen() {

        try {

            splashDialog?.dismiss()

        } catch (_: Exception) {
        }

        splashDialog = null
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and truncating. For example, 34
     * dp at density 2.625 gives 89.25, which becomes 89.
     */
    private fun dpToPx(
        dp: Int
    ): Int {

        return (
            dp *
                resources.displayMetrics.density
            ).toInt()
    }

    /**
     * Reports online only when the active network offers internet and the system has validated it.
     * A network connected without working internet, such as one behind a captive portal, counts as
     * offline. Any exception also counts as offline.
     */
    private fun isNetworkAvailable(): Boolean {

        return try {

            val manager =
                getSystemService(
                    ConnectivityManager::class.java
                )

            // No active network, or no capabilities for it, means offline.
            val network =
                manager.activeNetwork
                    ?: return false

            val capabilities =
                manager.getNetworkCapabilities(
                    network
                )
                    ?: return false

            capabilities.hasCapability(
                NetworkCapabilities
                    .NET_CAPABILITY_INTERNET
            ) &&
                capabilities.hasCapability(
                    NetworkCapabilities
                        .NET_CAPABILITY_VALIDATED
                )
        } catch (e: Exception) {

            Log.e(
                TAG,
                "Network check failed",
                e
            )

            false
        }
    }

    /**
     * Adds a full-screen overlay on top of the WebView with addContentView instead of replacing
     * it, so the WebView keeps its page and history underneath. The splash and any pull spinner
     * are removed first. A second call while an overlay exists returns early and keeps the current
     * overlay.
     */
    private fun showOfflineScreen() {

        hideSplashScreen()
        hidePullRefreshIndicator()

        if (offlineView != null) {

            return
        }

        val root =
            LinearLayout(
                this
            ).apply {

                orientation =
                    LinearLayout.VERTICAL

                gravity =
                    Gravity.CENTER

                setPadding(
                    40,
                    40,
                    40,
                    40
                )

                setBackgroundColor(
                    Color.WHITE
                )
            }

        root.addView(
            ImageView(
                this
            ).apply {

                setImageDrawable(
                    applicationInfo
                        .loadIcon(
                            packageManager
                        )
                )

                scaleType =
                    ImageView.ScaleType
                        .CENTER_INSIDE

                contentDescription =
                    "Al Burhan Hostel logo"
            },
            LinearLayout.LayoutParams(
                dpToPx(
                    150
                ),
                dpToPx(
                    150
                )
            ).apply {

                gravity =
                    Gravity.CENTER

                bottomMargin =
                    12
            }
        )

        root.addView(
            TextView(
                this
            ).apply {

                text =
                    "No Internet Connection"

                textSize =
                    22f

                typeface =
                    Typeface.DEFAULT_BOLD

                gravity =
                    Gravity.CENTER

                setTextColor(
                    Color.rgb(
                        17,
                        24,
                        39
                    )
                )

                setPadding(
                    0,
                    20,
                    0,
                    8
                )
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams
                    .MATCH_PARENT,
                ViewGroup.LayoutParams
                    .WRAP_CONTENT
            )
        )

        root.addView(
            TextView(
                this
            ).apply {

                text =
                    "Please check your internet connection and try again."

                textSize =
                    15f

                gravity =
                    Gravity.CENTER

                setTextColor(
                    Color.rgb(
                        107,
                        114,
                        128
                    )
                )
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams
                    .MATCH_PARENT,
                ViewGroup.LayoutParams
                    .WRAP_CONTENT
            )
        )

        root.addView(
            Button(
                this
            ).apply {

                text =
                    "Retry"

                textSize =
                    15f

                isAllCaps =
                    false

                // Retry checks connectivity again before hiding the overlay. While still offline
                // it only shows a toast, and the overlay stays.
                setOnClickListener {

                    if (
                        isNetworkAvailable()
                    ) {

                        hideOfflineScreen()

                        // Falls back to homeUrl when nothing has been recorded yet.
                        val targetUrl =
                            lastLoadedUrl
                                ?: homeUrl

                        lastLoadedUrl =
                            targetUrl

                        webView.loadUrl(
                            targetUrl
                        )

                    } else {

                        Toast.makeText(
                            this@MainActivity,
                            "Still offline. Please check your connection.",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            },
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams
                    .WRAP_CONTENT,
                ViewGroup.LayoutParams
                    .WRAP_CONTENT
            ).apply {

                topMargin =
                    28

                gravity =
                    Gravity.CENTER
            }
        )

        // The overlay is stored in the field before it is attached, so hideOfflineScreen and the
        // early return above can find it.
        offlineView =
            root

        // addContentView layers the overlay above the WebView that setContentView installed. The
        // match-parent size makes it cover the whole content area.
        addContentView(
            root,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams
                    .MATCH_PARENT,
                ViewGroup.LayoutParams
                    .MATCH_PARENT
            )
        )
    }

    /**
     * Detaches the overlay from its parent if it is attached, then clears the field. It does
     * nothing when no overlay exists.
     */
    private fun hideOfflineScreen() {

        offlineView
            ?.parent
            ?.let {

                (it as? ViewGroup)
                    ?.removeView(
                        offlineView
                    )
            }

        offlineView = null
    }

    /**
     * Checks connectivity each time the activity comes back to the foreground. If the network was
     * lost while away, the offline overlay appears and the current page is remembered. If the
     * network is back, the overlay is removed without a reload, so the page underneath stays as it
     * was. The update check also runs here.
     */
    override fun onResume() {

        super.onResume()

        if (!isNetworkAvailable()) {

            // The isInitialized check covers a resume without a WebView. The null check keeps an
            // existing overlay and the url it already remembers.
            if (
                ::webView.isInitialized &&
                    offlineView == null
            ) {

                // Prefers the WebView's current url, then the url remembered before, then homeUrl.
                lastLoadedUrl =
                    webView.url
                        ?: lastLoadedUrl
                        ?: homeUrl

                showOfflineScreen()
            }

        } else if (
            offlineView != null
        ) {

            hideOfflineScreen()
        }
        
        // Check for updates when app resumes
        checkForAppUpdate()
    }

    /**
     * Called when a new intent is delivered to this existing activity instance. setIntent keeps
     * getIntent() in step with it. A missing, blank or outside url leaves the current page
     * untouched.
     */
    override fun onNewIntent(
        intent: Intent
    ) {

        super.onNewIntent(
            intent
        )

        setIntent(
            intent
        )

        val url =
            intent.getStringExtra(
                NOTIFICATION_URL
            )
                ?.takeIf {
                    it.isNotBlank() &&
                        isAllowedWebsiteUrl(
                            it
                        )
                }

        if (url != null) {

            if (!isNetworkAvailable()) {

                lastLoadedUrl =
                    url

                showOfflineScreen()

                return
            }

            hideOfflineScreen()

            lastLoadedUrl =
                url

            webView.loadUrl(
                url
            )
        }
    }

    /**
     * Creates the WebView in code and makes it the whole content view. The JavaScript interface is
     * added before any page loads, because an added interface becomes visible to pages only from
     * the next load.
     */
    private fun createWebView() {

        webView =
            WebView(
                this
            ).apply {

                layoutParams =
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams
                            .MATCH_PARENT,
                        ViewGroup.LayoutParams
                            .MATCH_PARENT
                    )
            }

        setContentView(
            webView
        )

        webView.addJavascriptInterface(
            AndroidBridge(),
            "AlBurhanAndroid"
        )

        setupWebView()
    }

    /**
     * Configures the WebView for the site. JavaScript, DOM storage and database are on for its
     * scripts. Zoom is off and text is fixed at 100%, so the page controls its own layout.
     */
    private fun setupWebView() {

        webView.settings.apply {

            javaScriptEnabled = true

            domStorageEnabled = true

            databaseEnabled = true

            allowFileAccess = true

            allowContentAccess = true

            // Wide viewport and overview mode are off, so the page is laid out at the device's
            // width instead of being zoomed out to fit.
            useWideViewPort = false

            loadWithOverviewMode = false

            setSupportZoom(
                false
            )

            builtInZoomControls = false

            displayZoomControls = false

            textZoom = 100

            // Sets the system default user agent explicitly. The token script also sends
            // navigator.userAgent as device_name.
            userAgentString =
                WebSettings.getDefaultUserAgent(
                    this@MainActivity
                )

            // Audio and video on the page may start without a tap.
            mediaPlaybackRequiresUserGesture = false

            // Scripts may call window.open without a user gesture. Because multiple windows are
            // off, such calls load in this same WebView.
            javaScriptCanOpenWindowsAutomatically = true

            setSupportMultipleWindows(
                false
            )

            cacheMode =
                WebSettings.LOAD_DEFAULT
        }

        // Cookies, including third-party ones, are accepted. This keeps the site's login session
        // across loads, and the download listener copies it onto download requests.
        CookieManager.getInstance()
            .apply {

                setAcceptCookie(
                    true
                )

                setAcceptThirdPartyCookies(
                    webView,
                    true
                )
            }

        webView.webViewClient =
            object : WebViewClient() {

                // Runs for every finished page. It records the url and clears the splash. If the
                // device is still online, it also removes the spinner and the offline overlay,
                // injects the logout hook again, and then either ends the logout state on a login
                // page or syncs the push token on any other page.
                override fun onPageFinished(
                    view: WebView,
                    url: String
                ) {

                    super.onPageFinished(
                        view,
                        url
                    )

                    // Set before the connectivity check, so even a load that ends offline is
                    // remembered for Retry.
                    lastLoadedUrl =
                        url

                    if (!isNetworkAvailable()) {

                        hideSplashScreen()

                        showOfflineScreen()

                        return
                    }

                    hideSplashScreen()

                    hidePullRefreshIndicator()

                    hideOfflineScreen()

                    Log.d(
                        TAG,
                        "Loaded: $url"
                    )

                    // Navigation resets the page's window state, so the hook is injected after
                    // every page. Its own window flag stops a second install on the same document.
                    installLogoutHook()

                    // While logging out, the token is not posted. The logout state ends only when
                    // a url containing /login finishes loading, so pages passed through on the way
                    // keep it set.
                    if (logoutInProgress) {

                        if (isLoginPage(
                                url
                            )
                        ) {

                            Log.d(
                                TAG,
                                "Logout completed. Login page loaded."
                            )

                            logoutInProgress = false
                        }

                    } else {

                        if (
                            !isLoginPage(
                                url
                            )
                        ) {

                            syncFcmTokenToWebsite()
                        }
                    }
                }

                // Links within the allowed site stay in the WebView, signalled by returning false.
                // Any other url goes to the system with ACTION_VIEW, for example tel:, mailto: or
                // an outside site. If no app can take it, the exception is swallowed and false
                // lets the WebView try the url itself.
                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {

                    val url =
                        request.url
                            .toString()

                    if (
                        isAllowedWebsiteUrl(
                            url
                        )
                    ) {

                        // false lets the WebView load the url itself.
                        return false
                    }

                    return try {

                        startActivity(
                            Intent(
                                Intent.ACTION_VIEW,
                                request.url
                            )
                        )

                        true

                    } catch (
                        _: Exception
                    ) {

                        false
                    }
                }

                // Only main-frame failures bring up the offline screen; failed images, scripts or
                // iframes are ignored. The failing url is remembered so that Retry loads it again.
                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest,
                    error: WebResourceError
                ) {

                    super.onReceivedError(
                        view,
                        request,
                        error
                    )

                    if (
                        request.isForMainFrame
                    ) {

                        lastLoadedUrl =
                            request.url
                                .toString()

                        runOnUiThread {

                            showOfflineScreen()
                        }
                    }
                }

                // Older overload, used before the request-based callback (API 23). It has no
                // main-frame flag, so it shows the offline screen only when the device is actually
                // offline.
                @Suppress("DEPRECATION")
                override fun onReceivedError(
                    view: WebView,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {

                    super.onReceivedError(
                        view,
                        errorCode,
                        description,
                        failingUrl
                    )

                    if (
                        !isNetworkAvailable()
                    ) {

                        // A null failingUrl makes Retry fall back to homeUrl.
                        lastLoadedUrl =
                            failingUrl

                        runOnUiThread {

                            showOfflineScreen()
                        }
                    }
                }
            }

        // Hands each download the page starts to the system DownloadManager. The request is built
        // in one step and queued in another, so a url the manager cannot accept fails early with
        // its own toast. The user agent, session cookies and page url (as Referer) are copied, so
        // the server sees the same logged-in client as the WebView.
        webView.setDownloadListener { url,
            userAgent,
            contentDisposition,
            mimeType,
            _ ->

            val request =
                try {

                    Log.d(
                        TAG,
                        "Download requested: $url"
                    )

                    // The Request constructor throws for schemes other than http and https, for
                    // example a blob: url made by page script. The catch below turns that into a
                    // failure toast.
                    DownloadManager.Request(
                        Uri.parse(
                            url
                        )
                    )
                        .apply {

                            // When the server sends no MIME type, the download is labelled as a
                            // PDF.
                            setMimeType(
                                mimeType ?: "application/pdf"
                            )

                            if (
                                !userAgent.isNullOrBlank()
                            ) {

                                addRequestHeader(
                                    "User-Agent",
                                    userAgent
                                )
                            }

                            // DownloadManager works outside the WebView and has no access to its
                            // cookie store, so the cookies for this url are added by hand. Without
                            // them the request would reach the server without the session.
                            val cookie =
                                CookieManager
                                    .getInstance()
                                    .getCookie(
                                        url
                                    )

                            if (
                                !cookie.isNullOrBlank()
                            ) {

                                addRequestHeader(
                                    "Cookie",
                                    cookie
                                )
                            }
                        }

                } catch (e: Exception) {

                    Log.e(
                        TAG,
                        "PDF download failed",
                        e
                    )

                    Toast.makeText(
                        this,
                        "PDF download failed",
                        Toast.LENGTH_SHORT
                    ).show()

                    // Returning from the lambda ends this download attempt; nothing is queued.
                    return@setDownloadListener
                }

            // A missing or unreadable referer does not stop the download; it goes ahead without
            // that header.
            try {

                val referer =
                    webView.url

                if (
                    !referer.isNullOrBlank()
                ) {

                    request.addRequestHeader(
                        "Referer",
                        referer
                    )
                }
            } catch (_: Exception) {
            }

            try {

                // guessFileName works from the Content-Disposition header, the url path and the
                // MIME type. For example, a guess of downloadfile.bin is replaced by a name built
                // from the current time in milliseconds.
                val fileName =
                    URLUtil.guessFileName(
                        url,
                        contentDisposition,
                        mimeType
                    ).takeIf {
                        // A blank name, or guessFileName's fallback downloadfile with whatever
                        // extension it added (any case), is replaced by a timestamped .pdf name.
                        it.isNotBlank() &&
                            !it.substringBefore('.').equals(
                                "downloadfile",
                                ignoreCase = true
                            )
                    } ?: "al-burhan-report-${System.currentTimeMillis()}.pdf"

                request.apply {

                    setTitle(
                        fileName
                    )

                    setDescription(
                        "Downloading Al Burhan Hostel PDF..."
                    )

                    // The system notification stays visible during the download and after it
                    // completes, so the user can open the file from it.
                    setNotificationVisibility(
                        DownloadManager
                            .Request
                            .VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                    )

                    // Saves into the public Downloads folder under the chosen name.
                    setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,
                        fileName
                    )
                }

                val downloadManager =
                    getSystemService(
                        DOWNLOAD_SERVICE
                    ) as DownloadManager

                downloadManager.enqueue(
                    request
                )

                Toast.makeText(
                    this,
                    "PDF download started",
                    Toast.LENGTH_SHORT
                ).show()

                Log.d(
                    TAG,
                    "PDF download queued: $fileName"
                )

            } catch (e: Exception) {

                Log.e(
                    TAG,
                    "PDF download failed",
                    e
                )

                Toast.makeText(
                    this,
                    "PDF download failed",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        webView.webChromeClient =
            object : WebChromeClient() {

                // First answers any earlier callback with null, because a replaced callback would
                // otherwise never be answered. Image inputs get the camera-or-gallery dialog and
                // return true. Other inputs go straight to the system picker, whose return value
                // tells the WebView whether a chooser opened.
                override fun onShowFileChooser(
                    webView: WebView,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: WebChromeClient.FileChooserParams
                ): Boolean {

                    fileCallback?.onReceiveValue(
                        null
                    )

                    fileCallback =
                        filePathCallback

                    pendingFileChooserParams =
                        fileChooserParams

                    return if (
                        isImageUpload(
                            fileChooserParams
                        )
                    ) {

                        showImageSourceChooser()

                        true

                    } else {

                        launchNormalFileChooser()
                    }
                }
            }
    }

    /**
     * Offers camera or gallery for an image input. Choosing Camera first requests the CAMERA
     * permission when needed, and the launcher callback shows this dialog again on grant.
     * Cancelling the dialog answers the file callback with null.
     */
    private fun showImageSourceChooser() {

        AlertDialog.Builder(
            this
        )
            .setTitle(
                "Select photo"
            )
            .setItems(
                arrayOf(
                    "Camera",
                    "Gallery / Files"
                )
            ) { _, which ->

                when (which) {

                    // Indexes follow the item array: 0 is Camera, 1 is Gallery / Files.
                    0 -> {

                        if (
                            ContextCompat.checkSelfPermission(
                                this,
                                Manifest.permission.CAMERA
                            ) != PackageManager.PERMISSION_GRANTED
                        ) {

                            // The flow continues in the launcher's callback, not in this branch.
                            cameraPermissionLauncher.launch(
                                Manifest.permission.CAMERA
                            )

                        } else {

                            openPendingCamera()
                        }
                    }

                    1 -> {

                        launchNormalFileChooser()
                    }
                }
            }
            .setOnCancelListener {

                fileCallback?.onReceiveValue(
                    null
                )

                fileCallback = null

                pendingFileChooserParams = null
            }
            .show()
    }

    /**
     * Returns at once if no chooser is waiting. Otherwise it creates an empty image row in
     * MediaStore first and gives its uri to the camera app as EXTRA_OUTPUT. The full-size photo is
     * then written straight into the gallery entry that is later returned to the page.
     */
    private fun openPendingCamera() {

        pendingFileChooserParams
            ?: return

        try {

            val intent =
                Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE
                )

            val values =
                ContentValues().apply {

                    // A timestamped display name keeps each photo's name distinct.
                    put(
                        MediaStore.Images.Media.DISPLAY_NAME,
                        "al-burhan-${System.currentTimeMillis()}.jpg"
                    )

                    put(
                        MediaStore.Images.Media.MIME_TYPE,
                        "image/jpeg"
                    )

                    // On Android 10 and later the photo goes into a Pictures subfolder and is
                    // marked pending, which hides it from other apps until onActivityResult clears
                    // the flag.
                    if (
                        Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.Q
                    ) {

                        put(
                            MediaStore.Images.Media.RELATIVE_PATH,
                            "Pictures/Al Burhan Hostel"
                        )

                        put(
                            MediaStore.Images.Media.IS_PENDING,
                            1
                        )
                    }
                }

            // error() throws IllegalStateException, which the catch below turns into a cancelled
            // upload.
            val uri =
                contentResolver.insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    values
                ) ?: error(
                    "Could not create camera output file"
                )

            // Stored before the camera starts, so onActivityResult can find the row, and
            // onSaveInstanceState can keep it across recreation.
            pendingCameraUri =
                uri

            intent.putExtra(
                MediaStore.EXTRA_OUTPUT,
                uri
            )

            // Read and write grants let the camera app open a uri that it does not own.
            intent.addFlags(
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )

            intent.addFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )

            startActivityForResult(
                intent,
                CAMERA_REQUEST_CODE
            )

        } catch (e: Exception) {

            Log.e(
                TAG,
                "Could not open camera",
                e
            )

            // Deletes the empty MediaStore row if it was created before the failure, so no blank
            // entry is left in the gallery.
            pendingCameraUri?.let {

                contentResolver.delete(
                    it,
                    null,
                    null
                )
            }

            pendingCameraUri = null

            fileCallback?.onReceiveValue(
                null
            )

            fileCallback = null

            pendingFileChooserParams = null

            Toast.makeText(
                this,
                "Could not open camera",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * True when any non-blank accept type, compared in lower case, starts with image/. For
     * example, accept types image/png and .pdf count as an image upload, while an input with no
     * accept types does not.
     */
    private fun isImageUpload(
        params: WebChromeClient.FileChooserParams
    ): Boolean {

        val accepts =
            params.acceptTypes
                .filter {
                    it.isNotBlank()
                }
                .map {
                    it.lowercase()
                }

        return accepts.any { type ->

            type == "image/*" ||
                type.startsWith(
                    "image/"
                )
        }
    }

    /**
     * Opens the system picker from the WebView's own chooser intent. Returns false and releases
     * the callback when no parameters are pending or the intent cannot start.
     */
    private fun launchNormalFileChooser(
    ): Boolean {

        val params =
            pendingFileChooserParams
                ?: return false

        return try {

            val intent =
                params.createIntent()

            // EXTRA_ALLOW_MULTIPLE is set from the chooser mode, so the picker allows several
            // files only for inputs that accept multiple files.
            intent.putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                params.mode ==
                    WebChromeClient
                        .FileChooserParams
                        .MODE_OPEN_MULTIPLE
            )

            startActivityForResult(
                intent,
                fileRequestCode
            )

            true

        } catch (e: Exception) {

            Log.e(
                TAG,
                "File chooser failed",
                e
            )

            fileCallback?.onReceiveValue(
                null
            )

            fileCallback = null

            pendingFileChooserParams = null

            false
        }
    }

    /**
     * Injects a capture-phase submit listener into the page. The listener stops POST forms whose
     * action ends with /logout, or contains /logout followed by a query, stores the form, and asks
     * the native bridge to delete the push token first. continueLogout later calls the stored
     * submit function, which submits the form with form.submit(). If the bridge is absent, or the
     * listener throws, the form is submitted at once so logout still happens.
     */
    private fun installLogoutHook() {

        if (
            !::webView.isInitialized
        ) {

            return
        }

        val javaScript =
            """
(function() {

    try {

        if (
            window.__alBurhanLogoutHookInstalled === true
        ) {
            return;
        }


        window.__alBurhanLogoutHookInstalled = true;


        window.__alBurhanLogoutForm = null;


        /*
         * Native Android will call this after
         * DELETE /member/device-token finishes.
         */
        window.__alBurhanSubmitLogout = function() {

            try {

                var form =
                    window.__alBurhanLogoutForm;


                if (!form) {

                    console.log(
                        'AlBurhan: logout form not found'
                    );

                    return;
                }


                /*
                 * form.submit() bypasses this submit listener,
                 * so it will not create a loop.
                 */
                form.submit();

            } catch (error) {

                console.log(
                    'AlBurhan: logout submit error:',
                    error
                );
            }
        };


        document.addEventListener(
            'submit',
            function(event) {

                try {

                    var form =
                        event.target;


                    if (
                        !form ||
                        form.tagName !== 'FORM'
                    ) {
                        return;
                    }


                    var method =
                        (
                            form.getAttribute('method') ||
                            'get'
                        ).toLowerCase();


                    var action =
                        (
                            form.getAttribute('action') ||
                            ''
                        ).toLowerCase();


                    /*
                     * Only intercept Laravel logout.
                     *
                     * Example:
                     * /logout
                     */
                    var isLogout =
                        method === 'post' &&
                        (
                            action.endsWith('/logout') ||
                            action.indexOf('/logout?') !== -1
                        );


                    if (!isLogout) {
                        return;
                    }


                    /*
                     * If native code already told us
                     * to submit the form, don't intercept again.
                     */
                    if (
                        window.__alBurhanAllowLogout === true
                    ) {

                        window.__alBurhanAllowLogout =
                            false;

                        return;
                    }


                    event.preventDefault();


                    event.stopPropagation();


                    window.__alBurhanLogoutForm =
                        form;


                    console.log(
                        'AlBurhan: logout intercepted'
                    );


                    if (
                        window.AlBurhanAndroid &&
                        window.AlBurhanAndroid.logoutWithToken
                    ) {

                        window.AlBurhanAndroid.logoutWithToken();

                    } else {

                        /*
                         * Fallback if Android bridge is unavailable.
                         */
                        form.submit();
                    }

                } catch (error) {

                    console.log(
                        'AlBurhan: logout hook error:',
                        error
                    );


                    /*
                     * Never block logout because of
                     * notification/token code.
                     */
                    try {

                        event.target.submit();

                    } catch (_) {}
                }

            },
            true
        );


    } catch (error) {

        console.log(
            'AlBurhan: logout hook exception:',
            error
        );
    }

})();
""".trimIndent()

        // No result callback is needed; the script only registers handlers.
        webView.evaluateJavascript(
            javaScript,
            null
        )
    }

    /**
     * Prefix check that includes the scheme and the slash after the host. Pages on the site pass.
     * A plain http url, or a host that merely begins with the same name, does not match.
     */
    private fun isAllowedWebsiteUrl(
        url: String
    ): Boolean {

        return url.startsWith(
            "https://campus-lodge.example/"
        )
    }

    /**
     * Case-insensitive substring check: /login, /LOGIN and /member/login?next=x all count,
     * wherever /login appears in the url.
     */
    private fun isLoginPage(
        url: String
    ): Boolean {

        return try {

            url
                .lowercase()
                .contains(
                    "/login"
                )

        } catch (_: Exception) {

            false
        }
    }

    /**
     * Fetches the Firebase token asynchronously; the listener runs later on the main thread. It
     * keeps the token in memory and in SharedPreferences, then posts it to the site unless a
     * logout is under way. Failures and empty tokens are only logged.
     */
    private fun getFirebaseToken() {

        try {

            FirebaseMessaging
                .getInstance()
                .token
                .addOnCompleteListener { task ->

                    if (
                        !task.isSuccessful
                    ) {

                        Log.e(
                            TAG,
                            "FCM token failed",
                            task.exception
                        )

                        return@addOnCompleteListener
                    }

                    val token =
                        task.result

                    // An empty token is not stored, so any earlier saved token stays in use.
                    if (token.isNullOrBlank()) {

                        Log.d(
                            TAG,
                            "FCM token is empty"
                        )

                        return@addOnCompleteListener
                    }

                    pendingFcmToken =
                        token

                    // apply() writes the preference in the background without blocking the
                    // listener.
                    getSharedPreferences(
                        PREF_NAME,
                        MODE_PRIVATE
                    )
                        .edit()
                        .putString(
                            FCM_TOKEN,
                            token
                        )
                        .apply()

                    Log.d(
                        TAG,
                        "FCM token received"
                    )

                    // A token that arrives during logout is stored but not posted, so it is not
                    // registered to the account that is leaving.
                    if (!logoutInProgress) {

                        syncFcmTokenToWebsite()
                    }
                }

        } catch (e: Exception) {

            Log.e(
                TAG,
                "Firebase token retrieval failed",
                e
            )
        }
    }

    /**
     * Posts the token to /member/device-token from inside the page, so the request carries the
     * page's session cookies and the CSRF token from its meta tag. It is called after each
     * non-login page finishes and whenever a new token arrives. The results are only logged to the
     * page console.
     */
    private fun syncFcmTokenToWebsite() {

        if (
            !::webView.isInitialized
        ) {

            return
        }

        if (
            logoutInProgress
        ) {

            Log.d(
                TAG,
                "Skipping token sync because logout is in progress"
            )

            return
        }

        // The token held in memory is preferred. After a process restart, before Firebase has
        // answered, the copy saved in SharedPreferences is used.
        val token =
            pendingFcmToken
                ?: getSharedPreferences(
                    PREF_NAME,
                    MODE_PRIVATE
                ).getString(
                    FCM_TOKEN,
                    null
                )

        if (
            token.isNullOrBlank()
        ) {

            Log.d(
                TAG,
                "FCM token not available yet"
            )

            return
        }

        // Posted to the WebView's message queue, so evaluateJavascript runs on the UI thread after
        // any work already queued there.
        webView.post {

            // JSONObject.quote turns the token into a quoted, escaped string literal, so it is
            // embedded as one string value even if it contains quotes or backslashes.
            val tokenJson =
                JSONObject.quote(
                    token
                )

            // Nothing is sent when the page has no csrf-token meta tag or the tag is empty.
            val javaScript =
                """
                (function() {

                    try {

                        /*
                         * Laravel CSRF token
                         */

                        var csrfMeta =
                            document.querySelector(
                                'meta[name="csrf-token"]'
                            );


                        if (!csrfMeta) {

                            console.log(
                                'AlBurhan: CSRF token not found'
                            );

                            return;
                        }


                        var csrfToken =
                            csrfMeta.getAttribute(
                                'content'
                            );


                        if (!csrfToken) {

                            console.log(
                                'AlBurhan: CSRF token empty'
                            );

                            return;
                        }


                        /*
                         * Send FCM token to Laravel
                         */

                        fetch(
                            '/member/device-token',
                            {

                                method: 'POST',

                                credentials:
                                    'same-origin',

                                headers: {

                                    'Content-Type':
                                        'application/json',

                                    'Accept':
                                        'application/json',

                                    'X-CSRF-TOKEN':
                                        csrfToken

                                },

                                body:
                                    JSON.stringify({

                                        token:
                                            $tokenJson,

                                        platform:
                                            'android',

                                        device_name:
                                            navigator.userAgent

                                    })

                            }
                        )
                        .then(
                            function(response) {

                                console.log(
                                    'AlBurhan token status:',
                                    response.status
                                );


                                return response.text();
                            }
                        )
                        .then(
                            function(text) {

                                console.log(
                                    'AlBurhan token response:',
                                    text
                                );
                            }
                        )
                        .catch(
                            function(error) {

                                console.log(
                                    'AlBurhan token error:',
                                    error
                                );
                            }
                        );


                    } catch (error) {

                        console.log(
                            'AlBurhan token exception:',
                            error
                        );
                    }

                })();
            """.trimIndent()

            webView.evaluateJavascript(
                javaScript,
                null
            )
        }
    }

    /**
     * First step of logout after the site's form is intercepted. It sends a DELETE for this
     * device's token through the page. Each branch of the script (missing CSRF, a response, an
     * error, an exception) calls logoutDeleteFinished, so the form is submitted again whatever the
     * delete result. With no WebView or no known token it skips straight to continueLogout.
     */
    private fun removeFcmTokenFromWebsite() {

        if (
            !::webView.isInitialized
        ) {

            continueLogout()

            return
        }

        // Looks up the token the same way syncFcmTokenToWebsite does.
        val token =
            pendingFcmToken
                ?: getSharedPreferences(
                    PREF_NAME,
                    MODE_PRIVATE
                ).getString(
                    FCM_TOKEN,
                    null
                )

        if (
            token.isNullOrBlank()
        ) {

            Log.d(
                TAG,
                "No FCM token available during logout"
            )

            continueLogout()

            return
        }

        webView.post {

            val tokenJson =
                JSONObject.quote(
                    token
                )

            // The script reports back through the bridge even when the CSRF tag is missing or
            // empty, so the page's logout does not wait on a delete that was never sent.
            val javaScript =
                """
                (function() {

                    try {

                        /*
                         * Laravel CSRF token
                         */

                        var csrfMeta =
                            document.querySelector(
                                'meta[name="csrf-token"]'
                            );


                        if (!csrfMeta) {

                            console.log(
                                'AlBurhan: CSRF token not found during logout'
                            );

                            AlBurhanAndroid.logoutDeleteFinished();

                            return;
                        }


                        var csrfToken =
                            csrfMeta.getAttribute(
                                'content'
                            );


                        if (!csrfToken) {

                            console.log(
                                'AlBurhan: CSRF token empty during logout'
                            );

                            AlBurhanAndroid.logoutDeleteFinished();

                            return;
                        }


                        /*
                         * Delete only:
                         *
                         * current logged-in user
                         * +
                         * current device token
                         */
                        fetch(
                            '/member/device-token',
                            {

                                method: 'DELETE',

                                credentials:
                                    'same-origin',

                                headers: {

                                    'Content-Type':
                                        'application/json',

                                    'Accept':
                                        'application/json',

                                    'X-CSRF-TOKEN':
                                        csrfToken

                                },

                                body:
                                    JSON.stringify({

                                        token:
                                            $tokenJson

                                    })

                            }
                        )
                        .then(
                            function(response) {

                                console.log(
                                    'AlBurhan logout token delete status:',
                                    response.status
                                );


                                return response.text();
                            }
                        )
                        .then(
                            function(text) {

                                console.log(
                                    'AlBurhan logout token delete response:',
                                    text
                                );


                                /*
                                 * Continue normal Laravel logout.
                                 */
                                AlBurhanAndroid.logoutDeleteFinished();
                            }
                        )
                        .catch(
                            function(error) {

                                console.log(
                                    'AlBurhan logout token delete error:',
                                    error
                                );


                                /*
                                 * Do not block logout if
                                 * token delete fails.
                                 */
                                AlBurhanAndroid.logoutDeleteFinished();
                            }
                        );


                    } catch (error) {

                        console.log(
                            'AlBurhan logout token delete exception:',
                            error
                        );


                        AlBurhanAndroid.logoutDeleteFinished();
                    }

                })();
            """.trimIndent()

            webView.evaluateJavascript(
                javaScript,
                null
            )
        }
    }

    /**
     * Final step of logout. It sets the page flag that lets the logout listener pass, then calls
     * the stored submit function, which submits the held form. If the page has navigated since the
     * form was held, that function is gone and the script only logs to the console.
     */
    private fun continueLogout() {

        if (
            !::webView.isInitialized
        ) {

            return
        }

        // Posted so the script runs through the WebView's UI-thread queue, including when this is
        // called straight from removeFcmTokenFromWebsite.
        webView.post {

            val javaScript =
                """
                (function() {

                    try {

                        /*
                         * Tell logout hook that the token
                         * has already been removed.
                         */
                        window.__alBurhanAllowLogout = true;


                        /*
                         * Submit the original Laravel
                         * logout form.
                         */
                        if (
                            window.__alBurhanSubmitLogout
                        ) {

                            window.__alBurhanSubmitLogout();

                        } else {

                            console.log(
                                'AlBurhan: logout form function not found'
                            );
                        }

                    } catch (error) {

                        console.log(
                            'AlBurhan: continue logout error:',
                            error
                        );
                    }

                })();
            """.trimIndent()

            webView.evaluateJavascript(
                javaScript,
                null
            )
        }
    }

    /**
     * On Android 13 and later, asks for POST_NOTIFICATIONS if it is not already granted. Every
     * other path fetches the token directly. After a shown prompt, the token is fetched from
     * onRequestPermissionsResult.
     */
    private fun requestNotificationPermission() {

        if (
            Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.TIRAMISU
        ) {

            val granted =
                ContextCompat
                    .checkSelfPermission(
                        this,
                        Manifest.permission
                            .POST_NOTIFICATIONS
                    ) == PackageManager.PERMISSION_GRANTED

            if (!granted) {

                try {

                    ActivityCompat
                        .requestPermissions(
                            this,
                            arrayOf(
                                Manifest.permission
                                    .POST_NOTIFICATIONS
                            ),
                            NOTIFICATION_PERMISSION_REQUEST_CODE
                        )

                } catch (e: Exception) {

                    Log.e(
                        TAG,
                        "Notification permission request failed",
                        e
                    )

                    // If the request itself throws, the token is fetched anyway so push sync still
                    // happens.
                    getFirebaseToken()
                }

            } else {

                getFirebaseToken()
            }

        } else {

            getFirebaseToken()
        }
    }

    /**
     * The token is fetched whether or not notifications were allowed; the result only changes the
     * log line.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {

        super.onRequestPermissionsResult(
            requestCode,
            permissions,
            grantResults
        )

        if (
            requestCode ==
                NOTIFICATION_PERMISSION_REQUEST_CODE
        ) {

            // An empty grantResults, which happens when the request is interrupted, counts as
            // denied.
            val granted =
                grantResults.isNotEmpty() &&
                    grantResults[0] ==
                    PackageManager.PERMISSION_GRANTED

            Log.d(
                TAG,
                "Notification permission: $granted"
            )

            getFirebaseToken()
        }
    }

    /**
     * Back first deals with the offline overlay. When online again, back hides the overlay and
     * reloads the remembered url; when still offline, it closes the activity. Otherwise back moves
     * through the WebView's history and closes the activity when there is none left.
     */
    private fun setupBackButton() {

        onBackPressedDispatcher
            .addCallback(
                this,
                object : OnBackPressedCallback(
                    true
                ) {

                    override fun handleOnBackPressed() {

                        if (
                            offlineView != null
                        ) {

                            if (
                                isNetworkAvailable()
                            ) {

                                hideOfflineScreen()

                                val target =
                                    lastLoadedUrl
                                        ?: homeUrl

                                lastLoadedUrl =
                                    target

                                // Back loads the remembered url again instead of going back in
                                // history, so it recovers the page that failed to load.
                                webView.loadUrl(
                                    target
                                )

                            } else {

                                finish()
                            }

                            return
                        }

                        if (
                            webView.canGoBack()
                        ) {

                            webView.goBack()

                        } else {

                            finish()
                        }
                    }
                }
            )
    }

/**
 * Routes results by request code. Camera results publish or delete the MediaStore row and hand the
 * single uri to the page. File picker results pass either every clip item from a multiple
 * selection or the single data uri. Any other code is ignored.
 */
override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {

        super.onActivityResult(
            requestCode,
            resultCode,
            data
        )

        if (
            requestCode == CAMERA_REQUEST_CODE
        ) {

            val uri =
                pendingCameraUri

            // A null uri, meaning nothing is pending, or any result other than OK takes the cancel
            // path.
            if (
                uri != null &&
                    resultCode == RESULT_OK
            ) {

                if (
                    Build.VERSION.SDK_INT >=
                        Build.VERSION_CODES.Q
                ) {

                    // Clearing IS_PENDING makes the new photo visible to other apps and readable
                    // by the WebView.
                    val values =
                        ContentValues().apply {

                            put(
                                MediaStore.Images.Media.IS_PENDING,
                                0
                            )
                        }

                    contentResolver.update(
                        uri,
                        values,
                        null,
                        null
                    )
                }

                fileCallback?.onReceiveValue(
                    arrayOf(
                        uri
                    )
                )

            } else {

                // On cancel the camera may have written nothing, so the row created in
                // openPendingCamera is deleted.
                uri?.let {

                    contentResolver.delete(
                        it,
                        null,
                        null
                    )
                }

                fileCallback?.onReceiveValue(
                    null
                )
            }

            // All three pieces of upload state are cleared here, whatever the outcome.
            fileCallback = null

            pendingFileChooserParams = null

            pendingCameraUri = null

            return
        }

        if (
            requestCode != fileRequestCode
        ) {

            return
        }

        // A cancelled or empty result gives null, which tells the WebView that nothing was picked.
        // For example, two files picked with multiple selection arrive in clipData and become an
        // array of two uris.
        val results =
            if (
                resultCode == RESULT_OK &&
                    data != null
            ) {

                val clip =
                    data.clipData

                if (clip != null) {

                    Array(clip.itemCount) {

                        clip.getItemAt(it)
                            .uri
                    }

                } else {

                    data.data?.let {

                        arrayOf(it)
                    }
                }
            } else {

                null
            }

        fileCallback?.onReceiveValue(
            results
        )

        fileCallback = null

        pendingFileChooserParams = null
    }

    /**
     * Saves the WebView history and the pending camera uri before calling the superclass, so both
     * are in the bundle that onCreate reads back. The uri matters when the activity is recreated
     * while the camera app is open.
     */
    override fun onSaveInstanceState(
        outState: Bundle
    ) {

        webView.saveState(
            outState
        )

        outState.putParcelable(
            PENDING_CAMERA_URI,
            pendingCameraUri
        )

        super.onSaveInstanceState(
            outState
        )
    }

    /**
     * Answers any open file chooser with null and removes the native overlays. It then stops and
     * destroys the WebView before the superclass runs, so the WebView's resources are released
     * together with the activity.
     */
    override fun onDestroy() {

        fileCallback?.onReceiveValue(
            null
        )

        fileCallback = null
        
        hideSplashScreen()

        hidePullRefreshIndicator()

        offlineView = null

        if (
            ::webView.isInitialized
        ) {

            webView.stopLoading()

            webView.destroy()
        }

        super.onDestroy()
    }

    /**
     * Methods exposed to page JavaScript. They are called on a WebView background thread, so each
     * one switches to the UI thread with runOnUiThread before touching the WebView or the logout
     * flag.
     */
    inner class AndroidBridge {

        /**
         * Called by the logout hook after it stops the form.
         */
        @JavascriptInterface
        fun logoutWithToken() {

            runOnUiThread {

                Log.d(
                    TAG,
                    "Logout requested from website"
                )

                // Set before the delete starts, so a page that finishes or a token that arrives in
                // the meantime does not post the token again.
                logoutInProgress = true

                removeFcmTokenFromWebsite()
            }
        }

        /**
         * Called by the delete script once it has finished, whatever the outcome; resumes the held
         * logout form.
         */
        @JavascriptInterface
        fun logoutDeleteFinished() {

            runOnUiThread {

                Log.d(
                    TAG,
                    "FCM token delete request finished"
                )

                continueLogout()
            }
        }
    }
    
    
    /**
     * Runs on a plain background thread because network calls are not allowed on the main thread.
     * It expects a JSON body with success, version, release_notes and download_url. The dialog
     * opens back on the UI thread only when success is true, the version is non-blank and it is
     * newer than the installed one. Any failure is logged and ignored.
     */
    private fun checkForAppUpdate() {
        Thread {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("https://campus-lodge.example/download-app/version")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Ten-second limits for connecting and for reading keep the thread from waiting
                // forever on a slow server.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.setRequestProperty("Accept", "application/json")
                
                // Any status other than 200 is ignored; the finally block still disconnects.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    val json = JSONObject(response)
                    
                    // optBoolean and optString return the given defaults for missing fields
                    // instead of throwing.
                    if (json.optBoolean("success", false)) {
                        val serverVersion = json.optString("version", "").trim()
                        val releaseNotes = json.optString("release_notes", "").trim()
                        // download_url falls back to a fixed download address on the same site
                        // when the field is missing.
                        val downloadUrl = json.optString("download_url", "https://campus-lodge.example/download-app/file")
                        
                        if (serverVersion.isNotBlank()) {
                            val currentVersion = getCurrentAppVersion()
                            Log.d(TAG, "App version: $currentVersion / Server: $serverVersion")
                            
                            if (isNewerVersion(serverVersion, currentVersion)) {
                                runOnUiThread {
                                    showUpdateDialog(serverVersion, releaseNotes, downloadUrl)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "App update check failed", e)
            } finally {
                // Disconnect runs in finally, so the connection is released after both success and
                // failure.
                connection?.disconnect()
            }
        }.start()
    }
    
    /**
     * Falls back to 0.0.0 when the package has no versionName or it cannot be read. Any server
     * version with a positive part then counts as newer.
     */
    private fun getCurrentAppVersion(): String {
        return try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            packageInfo.versionName ?: "0.0.0"
        } catch (e: Exception) {
            Log.e(TAG, "Could not get app version", e)
            "0.0.0"
        }
    }
    
    /**
     * Compares dot-separated numbers part by part, padding the shorter list with zeros; parts that
     * are not numbers count as 0. Examples: 1.10 against 1.9 gives [1,10] against [1,9], which is
     * newer. 1.2 against 1.2.0 is equal, so false. 2.0 against 1.9.9 is newer at the first part.
     */
    private fun isNewerVersion(server: String, current: String): Boolean {
        return try {
            val serverParts = server.split(".").map { it.toIntOrNull() ?: 0 }
            val currentParts = current.split(".").map { it.toIntOrNull() ?: 0 }
            val maxLength = maxOf(serverParts.size, currentParts.size)
            
            for (i in 0 until maxLength) {
                val s = serverParts.getOrElse(i) { 0 }
                val c = currentParts.getOrElse(i) { 0 }
                if (s > c) return true
                if (s < c) return false
            }
            false
        } catch (e: Exception) {
            Log.e(TAG, "Version comparison failed", e)
            false
        }
    }
    
    private fun showUpdateDialog(version: String, notes: String, downloadUrl: String) {
        // The check runs on a background thread and may finish after the activity is closing.
        // Showing a dialog then would throw, so the dialog is skipped. Launch and resume both
        // check, so the dialog is shown once per activity.
        if (!isFinishing && !isDestroyed && !updateDialogShown) {
            updateDialogShown = true
            // Release notes are appended only when present. Update Now opens the download url with
            // ACTION_VIEW, leaving the download to whichever app handles it, and Later simply
            // closes the dialog.
            AlertDialog.Builder(this)
                .setTitle("New Update Available")
                .setMessage(
                    if (notes.isNotBlank()) {
                        "A new version of Al-Burhan Hostel is available.\n\nVersion: $version\n\n$notes"
                    } else {
                        "A new version of Al-Burhan Hostel is available.\n\nVersion: $version"
                    }
                )
                .setPositiveButton("Update Now") { _, _ ->
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl))
                        startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Could not open update URL", e)
                    }
                }
                .setNegativeButton("Later", null)
                .setCancelable(true)
                .show()
        }
    }
    
}
