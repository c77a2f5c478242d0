/*
 * Hosts an Android WebView as a Flutter platform view and relays its events to Dart over a method
 * channel whose name ends in the webviewId given at creation. The constructor reads the creation
 * params, configures the view, installs a page client, a chrome client and four JavaScript
 * bridges, loads the initial URL, and then registers this object to receive goBack and goForward
 * calls from Dart. Page start, finish, progress and bridge messages go to Dart as invokeMethod
 * calls. Main-frame navigations are held until Dart answers whether it handles the URL itself.
 * File chooser and geolocation requests go through FileChooserUtils and Android runtime
 * permissions, and FileChooserUtils shares static state with this view.
 */
package app.webview

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView
import jp.co.ixtenia.shamaison_life_club_app.R
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The activity is kept for runtime permission requests and for launching the file chooser.
 */
class MyWebView(context: Context, messenger: BinaryMessenger, id: Int, params: Map<String, Any>?, activity: Activity) : PlatformView, MethodChannel.MethodCallHandler {

  private val webView: WebView = WebView(context)
  private val activity: Activity = activity
  /**
   * Suffix of every channel name built in this class, so Dart must listen on the same suffix; it
   * stays empty when the param is missing.
   */
  private var webviewId: String = ""
  private var externalBrowserUrlInfo: String = ""
  private var noNativeUrlLoading: String = ""
  /**
   * Kept so that dispose can detach the handler that was registered at the end of init.
   */
  private var methodChannel: MethodChannel? = null

  init {
    CookieManager.getInstance()
    @Suppress("UNCHECKED_CAST")
    val headers = params?.get("headers") as MutableMap<String, String>?
    val initialUrl: String = params?.get("initialUrl") as String
    // initialUrl is required: a null params map or a missing key makes this cast throw.
    webviewId = params?.get("webviewId") as String? ?: ""
    externalBrowserUrlInfo = params?.get("externalBrowserUrlInfo") as String? ?: ""
    noNativeUrlLoading = params?.get("noNativeUrlLoading") as String? ?: ""
    // FileChooserUtils holds a single static webView and context, so the most recently created
    // MyWebView is the one the chooser works with.
    FileChooserUtils.webView = webView
    FileChooserUtils.context = context


    webView.settings.javaScriptEnabled = true
    webView.settings.setSupportZoom(true)
    webView.settings.builtInZoomControls = true
    webView.settings.displayZoomControls = false
    webView.settings.useWideViewPort = true
    webView.settings.loadWithOverviewMode = true
    webView.settings.domStorageEnabled = true
    webView.settings.setGeolocationEnabled(true)
    webView.settings.allowFileAccess = true
    // Passing true also clears disk files, so together with the next two calls each new view
    // starts with no cached resources, form data or history.
    webView.clearCache(true)
    webView.clearFormData()
    webView.clearHistory()
    webView.setBackgroundColor(Color.WHITE)
    // Clients and bridges are installed before loadUrl so that the first page load already reports
    // to Dart.
    webView.webViewClient = MyWebViewClient(messenger)
    webView.webChromeClient = MyWebChromeClient(messenger, context)
    // Page JavaScript reaches each bridge by its name; for example,
    // window.ra_closeview.postMessage("x") calls CloseViewBridge.postMessage with "x".
    webView.addJavascriptInterface(
      CloseViewBridge(messenger),
      "ra_closeview"
    )
    webView.addJavascriptInterface(
      ExternalViewBridge(messenger),
      "ra_externalview"
    )
    webView.addJavascriptInterface(
      LogoutViewBridge(messenger),
      "ra_logoutview"
    )
    webView.addJavascriptInterface(
      PageViewBridge(messenger),
      "ra_pageview"
    )

    if (headers == null) {
      webView.loadUrl(initialUrl)
    } else {
      // Keys are collected first and removed after the loop, because removing entries inside
      // forEach would throw ConcurrentModificationException.
      val deletedHeaderKeyList: MutableList<String> = mutableListOf()

      // The "aut" header is sent as a cookie instead of a request header
      headers.forEach { (headerKey, headerValue) ->
        if (headerKey == "aut") {
          val domain = context.getString(R.string.shamaisonHostName)
          // Example: headers {"aut": "t1", "Accept-Language": "ja"} produce the cookie "aut=t1;
          // domain=<host string resource>; path=/" and a load carrying only Accept-Language.
          CookieManager.getInstance().setCookie(initialUrl, "$headerKey=$headerValue; domain=$domain; path=/")
          // Writes the cookie store to persistent storage before the page request is sent.
          CookieManager.getInstance().flush()

          deletedHeaderKeyList.add(headerKey)
        }
      }

      deletedHeaderKeyList.forEach { deletedKey ->
        headers.remove(deletedKey)
      }

      webView.loadUrl(initialUrl, headers)
    }

    // Registered last, so Dart calls on this channel are routed to onMethodCall only after the
    // view is built and loading.
    methodChannel = MethodChannel(messenger, "jp.co.ixtenia.resident_app/webview_$webviewId").apply {
      setMethodCallHandler(this@MyWebView)
    }
  }

  /**
   * JavascriptInterface methods run on a WebView background thread, so the channel call is posted
   * to the main looper. The try covers only the post; invokeMethod runs later, outside it.
   */
  inner class CloseViewBridge(private val messenger: BinaryMessenger) {
    @JavascriptInterface
    fun postMessage(content: String) {
      Logger.log("call ra_closeview.postMessage: $content")

      val methodChannel = MethodChannel(
        messenger,
        "jp.co.ixtenia.resident_app/webview_$webviewId"
      )
      val contentMap = mapOf(
        "body" to content
      )

      try {
        Handler(Looper.getMainLooper()).post {
          methodChannel.invokeMethod("nativeRaCloseview", contentMap)
        }
      } catch (e: Exception) {
        Logger.log(e)
      }
    }
  }

  inner class ExternalViewBridge(private val messenger: BinaryMessenger) {
    @JavascriptInterface
    fun postMessage(content: String) {
      Logger.log("call ra_externalview.postMessage: $content")

      // Forwards the page's raw string to Dart as nativeRaExternalview with the key "body".
      val methodChannel = MethodChannel(
        messenger,
        "jp.co.ixtenia.resident_app/webview_$webviewId"
      )
      val contentMap = mapOf(
        "body" to content
      )

      try {
        Handler(Looper.getMainLooper()).post {
          methodChannel.invokeMethod("nativeRaExternalview", contentMap)
        }
      } catch (e: Exception) {
        Logger.log(e)
      }
    }
  }

  inner class LogoutViewBridge(private val messenger: BinaryMessenger) {
    @JavascriptInterface
    fun postMessage(content: String) {
      Logger.log("call ra_logoutview.postMessage: $content")

      // Forwards the page's raw string to Dart as nativeRaLogoutview with the key "body".
      val methodChannel = MethodChannel(
        messenger,
        "jp.co.ixtenia.resident_app/webview_$webviewId"
      )
      val contentMap = mapOf(
        "body" to content
      )

      try {
        Handler(Looper.getMainLooper()).post {
          methodChannel.invokeMethod("nativeRaLogoutview", contentMap)
        }
      } catch (e: Exception) {
        Logger.log(e)
      }
    }
  }

  inner class PageViewBridge(private val messenger: BinaryMessenger) {
    @JavascriptInterface
    fun postMessage(content: String) {
      Logger.log("call ra_pageview.postMessage: $content")

      // Forwards the page's raw string to Dart as nativeRaPageview with the key "body".
      val methodChannel = MethodChannel(
        messenger,
        "jp.co.ixtenia.resident_app/webview_$webviewId"
      )
      val contentMap = mapOf(
        "body" to content
      )

      try {
        Handler(Looper.getMainLooper()).post {
          methodChannel.invokeMethod("nativeRaPageview", contentMap)
        }
      } catch (e: Exception) {
        Logger.log(e)
      }
    }
  }

  inner class MyWebViewClient(private val messenger: BinaryMessenger) : WebViewClient() {
    /**
     * URL of the last finished page; it is null until the first onPageFinished.
     */
    var currentUrl: String? = null

    // Asks the Flutter side whether it handles the URL itself
    suspend fun invokeShouldOverrideUrlLoading(channel: MethodChannel, arguments: Map<String, Any>): Boolean {
      // Suspends until ShouldOverrideUrlCallback resumes the continuation. If Dart never replies,
      // the coroutine stays suspended and the URL is never loaded.
      return suspendCoroutine { cont ->
        channel.invokeMethod("webviewShouldOverrideUrlLoading", arguments, ShouldOverrideUrlCallback(cont))
      }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
      super.onPageFinished(view, url)
      Logger.log("call onPageFinished")

      MethodChannel(messenger, "jp.co.ixtenia.resident_app/webview_$webviewId").apply {
        // Reports the history state after each load, so Dart can reflect whether goBack or
        // goForward would move.
        invokeMethod("webviewPageFinished", mapOf(
          "canGoBack" to this@MyWebView.webView.canGoBack(),
          "canGoForward" to this@MyWebView.webView.canGoForward(),
        ))
      }

      currentUrl = url
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
      super.onPageStarted(view, url, favicon)
      Logger.log("call onPageStarted")
      MethodChannel(
        messenger,
        "jp.co.ixtenia.resident_app/webview_$webviewId"
      ).apply {
        invokeMethod(
          "webviewPageStarted", mapOf(
            "canGoBack" to this@MyWebView.webView.canGoBack(),
            "canGoForward" to this@MyWebView.webView.canGoForward(),
          )
        )
      }
    }

    override fun onReceivedError(
      view: WebView?,
      request: WebResourceRequest?,
      error: WebResourceError?
    ) {
      // Both error hooks only log and then keep the default WebView handling.
      Logger.log("call onReceivedError")
      super.onReceivedError(view, request, error)
    }

    override fun onReceivedHttpError(
      view: WebView?,
      request: WebResourceRequest?,
      errorResponse: WebResourceResponse?
    ) {
      Logger.log("call onReceivedHttpError")
      super.onReceivedHttpError(view, request, errorResponse)
    }

    override fun shouldOverrideUrlLoading(
      view: WebView?,
      request: WebResourceRequest?
    ): Boolean {
      Logger.log("call shouldOverrideUrlLoading")

      // Frames other than the main one navigate by themselves
      if (request?.isForMainFrame == false) {
        return false
      }

      // When request is null this yields the text "null"; the load below is skipped in that case
      // by the request check.
      val url: String = request?.url.toString()

      val methodChannel = MethodChannel(
        messenger,
        "jp.co.ixtenia.resident_app/webview_$webviewId"
      )

      val arguments = mapOf(
        "url" to url
      )

      // Dart answers asynchronously, so the method returns true at once to cancel WebView's own
      // navigation. The coroutine then decides: if Dart answers true, nothing loads here; if it
      // answers false, fails or has no handler, the URL is loaded again by hand.
      CoroutineScope(Dispatchers.Main).launch {
        val resultSuspendInvokeMethod: Boolean = invokeShouldOverrideUrlLoading(methodChannel, arguments)
        Logger.log("resultSuspendInvokeMethod: $resultSuspendInvokeMethod")
        if (!resultSuspendInvokeMethod) {
          if (request != null) {
            // A navigation started by loadUrl does not pass through shouldOverrideUrlLoading
            // again, so this reload does not loop. The original request headers are reused, or an
            // empty map if there are none.
            view?.loadUrl(url, request.requestHeaders.orEmpty().toMap())
          }
        }
      }

      Logger.log("return shouldOverrideUrlLoading")
      return true
    }

    inner class ShouldOverrideUrlCallback(private val continuation: Continuation<Boolean>) : MethodChannel.Result {
      override fun success(result: Any?) {
        Logger.log("success webviewShouldOverrideUrlLoading")

        // A null or non-Boolean reply counts as false, so the page loads normally.
        val returnValue: Boolean = result as? Boolean ?: false
        continuation.resume(returnValue)
      }

      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        Logger.log("error webviewShouldOverrideUrlLoading")

        // Channel errors and missing Dart handlers also resume with false, falling back to loading
        // the URL in the view.
        continuation.resume(false)
      }

      override fun notImplemented() {
        Logger.log("notImplemented webviewShouldOverrideUrlLoading")

        continuation.resume(false)
      }
    }
  }

  inner class MyWebChromeClient(private val messenger: BinaryMessenger, private val context: Context) : WebChromeClient() {
    override fun onGeolocationPermissionsShowPrompt(
      origin: String?,
      callback: GeolocationPermissions.Callback?
    ) {
      Logger.log("call onGeolocationPermissionsShowPrompt")

      // Only the app's own site may read the location
      val domain = context.getString(R.string.shamaisonHostName)
      val host = Uri.parse(origin.orEmpty()).host
      // With domain "example.com", host "example.com" or "a.example.com" passes, while
      // "notexample.com" fails because the suffix includes the dot; a null host also fails.
      if (host != domain && host?.endsWith(".$domain") != true) {
        callback?.invoke(origin, false, false)
        return
      }

      val fineLocationPermission = android.Manifest.permission.ACCESS_FINE_LOCATION
      val coarseLocationPermission = android.Manifest.permission.ACCESS_COARSE_LOCATION

      // Asks the user only when neither fine nor coarse location is held; the request is
      // asynchronous and the callback below does not wait for its answer.
      if (ContextCompat.checkSelfPermission(context, fineLocationPermission) != PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(context, coarseLocationPermission) != PackageManager.PERMISSION_GRANTED
      ) {
        Logger.log("requestPermissions LOCATION")
        ActivityCompat.requestPermissions(
          activity,
          arrayOf(fineLocationPermission, coarseLocationPermission),
          1003
        )
      }

      // Grants this origin for the current request only; retain is false, so WebView will ask
      // again next time.
      callback?.invoke(origin, true, false)
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
      Logger.log("call onPermissionRequest")
      // Other permission requests, such as camera or microphone, are left to the default
      // WebChromeClient handling.
      super.onPermissionRequest(request)
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
      Logger.log("call onProgressChanged")

      // Forwards WebView progress, a value from 0 to 100, to Dart as loadingPercentage.
      MethodChannel(messenger, "jp.co.ixtenia.resident_app/webview_$webviewId").apply {
        invokeMethod("webviewOnProgressChanged", mapOf(
          "loadingPercentage" to newProgress,
        ))
      }
    }

    override fun onShowFileChooser(
      webView: WebView?,
      filePathCallback: ValueCallback<Array<Uri>>?,
      fileChooserParams: FileChooserParams?
    ): Boolean {
      Logger.log("call onShowFileChooser")

      // WebView expects every callback it hands out to be answered, so a callback left pending
      // from an earlier chooser is completed with null before it is replaced.
      if (FileChooserUtils.filePathCallback != null) {
        FileChooserUtils.filePathCallback!!.onReceiveValue(null)
      }

      FileChooserUtils.filePathCallback = filePathCallback
      // Clearing the path prevents a photo path from an earlier chooser being returned for this
      // one.
      FileChooserUtils.cameraPhotoPath = null
      FileChooserUtils.fileChooserParams = fileChooserParams

      FileChooserUtils.openFileChooser(this@MyWebView.activity, context)

      // Returning true tells WebView that filePathCallback will be answered later through
      // FileChooserUtils.
      return true
    }
  }

  override fun getView(): View {
    return webView
  }

  override fun dispose() {
    // The handler is detached before destroy, so late Dart calls cannot reach a destroyed view.
    methodChannel?.setMethodCallHandler(null)
    webView.destroy()
  }

  override fun onMethodCall(
    methodCall: MethodCall,
    result: MethodChannel.Result
  ) {
    // goBack and goForward do nothing at the end of the history but still reply success(null).
    // Unknown methods reply notImplemented and return early, because a Result must be answered
    // only once.
    when(methodCall.method){
      "goBack" -> {
        Logger.log("call goBack")
        this.webView.apply {
          if (canGoBack()) {
            goBack()
          }
        }
      }
      "goForward" -> {
        Logger.log("call goForward")
        this.webView.apply {
          if (canGoForward()) {
            goForward()
          }
        }
      }
      else -> {
        result.notImplemented()
        return
      }
    }

    result.success(null)
  }
}
