/*
 * Runs a web login inside a WebView laid over the activity's content and reports one result code
 * and message to a listener. login builds or takes a URL, records its host as returnHost, then
 * creates the WebView and loads the URL on the UI thread. SiwaWebViewClient shows the view for
 * pages on appleid.apple.com, hides it for returnHost pages, sends other links to an external
 * activity, and cancels on errors or BACK. The page ends the login by calling postMessage through
 * the JavaScript interface. That path and cancelSIWA both tear down the view and take the listener
 * under one lock, so each login is reported at most once.
 */
package jp.valdefen.siwa

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.annotation.Keep

import java.util.UUID

/**
 * Holds per-login state in mWebView, mOnLoginListener and returnHost, which the UI thread and the
 * JavaScript bridge thread both touch.
 */
@Keep
class SiwaClient(@JvmField val mActivity: Activity) {
    companion object {
        /**
         * Codes passed to onLogin. Only postMessage passes a non-empty message, and RESULT_SUCCESS
         * comes only from it.
         */
        const val RESULT_SUCCESS = 0
        const val RESULT_CANCEL = 1
        const val RESULT_INVALID_ARGUMENT = 2
        const val RESULT_ERROR_LOGIN = 3
        const val RESULT_ERROR_UNKNOWN = 99
        const val RESULT_NOT_SUPPORTED_OS_VERSION = 5

        const val TAG = "SiwaClient"
        const val JAVASCRIPT_INTERFACE_NAME = "siwainterface"
        const val APPLE_ID_DOMAIN = "appleid.apple.com"
        /**
         * Allows letters, digits, hyphens and dots; inside the brackets the dot is literal, so
         * "com.example-app" passes and "a/b" fails.
         */
        const val REGEX_APP_ID = "^[a-zA-Z0-9-.]+$"
        /**
         * Needs one or more dotted labels of 1 to 62 characters, a letters-only last label and an
         * optional port. "login.example.com:8443" passes, while "localhost" fails because it has
         * no dot.
         */
        const val REGEX_DOMAIN =
            "^([A-Za-z0-9][A-Za-z0-9-]{0,61}\\.)+[A-Za-z]+(:[0-9]+)?$"
        const val REGEX_USER_ID = "^[a-zA-Z0-9-]+$"
    }

    /**
     * Created and cleared only inside runOnUiThread blocks; it is null once a login has ended.
     */
    @JvmField
    var mWebView: WebView? = null
    /**
     * Set by the URL overload of login and taken under the client's lock by cancelSIWA or
     * postMessage, so it is null after a result is delivered.
     */
    @JvmField
    var mOnLoginListener: OnLoginListener? = null
    @JvmField
    var returnHost: String? = null

    @Keep
    fun login(appId: String?, domain: String?, userID: String?, listener: OnLoginListener?){
        // Shadows the parameter so a missing ID can become a guest ID; a UUID string is hex digits
        // and hyphens, so it passes REGEX_USER_ID.
        var userID = userID
        if (userID.isNullOrEmpty()) {
            userID = "guestUser" + UUID.randomUUID().toString()
        }
        // A null or empty appId or domain fails the same way as a pattern mismatch:
        // RESULT_INVALID_ARGUMENT, an empty message and no state change.
        if (!appId.isNullOrEmpty() && !domain.isNullOrEmpty()) {
            if (isMatch(appId, REGEX_APP_ID)
                && isMatch(domain, REGEX_DOMAIN)
                && isMatch(userID, REGEX_USER_ID)) {
                val time = System.currentTimeMillis()
                val url = "https://${domain}/app/v1/${appId}/login/${userID}?t=${time}"
                login(url, listener)
            } else {
                listener?.onLogin(RESULT_INVALID_ARGUMENT, "")
            }
            return
        }
        listener?.onLogin(RESULT_INVALID_ARGUMENT, "")
        return
    }

    @Keep
    fun login(url: String, listener: OnLoginListener?){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            listener?.onLogin(RESULT_NOT_SUPPORTED_OS_VERSION, "")
        } else {
            returnHost = Uri.parse(url).host
            mOnLoginListener = listener
            // Inside this block we are already on the UI thread, so createWebView's own
            // runOnUiThread runs at once and mWebView is set before the check below.
            mActivity.runOnUiThread {
                createWebView()
                if (mWebView == null) {
                    cancelSIWA(RESULT_ERROR_UNKNOWN)
                    return@runOnUiThread
                }
                mWebView!!.loadUrl(url)
            }

        }
    }

    /**
     * Ends the login with an empty message. It clears returnHost, posts teardown of the view and
     * reports the result; the WebView client calls it for errors and BACK, and login calls it when
     * there is no view.
     */
    private fun cancelSIWA(result: Int) {
        returnHost = null
        mActivity.runOnUiThread {
            // The view is taken out of its parent before destroy, as WebView.destroy expects.
            if (mWebView?.parent != null) {
                val parent = mWebView?.parent as ViewGroup
                parent.removeView(mWebView)
            }
            mWebView?.stopLoading()
            mWebView?.visibility = View.GONE
            mWebView?.destroy()
            mWebView = null
        }
        // The listener is taken and cleared in one step, shared with postMessage, so later cancels
        // or messages report nothing and each login reports at most once.
        synchronized(this) { mOnLoginListener.also { mOnLoginListener = null } }?.onLogin(result, "")
    }

    private fun isMatch(target: String, pattern: String): Boolean {
        // The patterns are anchored with ^ and $, so containsMatchIn checks the whole string; a
        // new Regex is compiled on each call.
        return Regex(pattern).containsMatchIn(target)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView() {
        mActivity.runOnUiThread {
            // A login still pending gives up its view to the new one.
            (mWebView?.parent as? ViewGroup)?.removeView(mWebView)
            mWebView?.destroy()
            mWebView = WebView(mActivity.applicationContext)
            if (mWebView == null) return@runOnUiThread
            mWebView!!.visibility = View.GONE
            mWebView!!.isFocusableInTouchMode = true
            val settings = mWebView!!.settings
            settings.javaScriptEnabled = true

            // Page scripts reach JSInterface.postMessage under JAVASCRIPT_INTERFACE_NAME, and that
            // call ends the login.
            mWebView!!.addJavascriptInterface(JSInterface(), JAVASCRIPT_INTERFACE_NAME)
            mWebView!!.webViewClient = SiwaWebViewClient()
            val content = mActivity.findViewById<View>(android.R.id.content) as ViewGroup
            val parent = content.getChildAt(0) as ViewGroup
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0
            )
            parent.addView(mWebView, params)
        }
    }

    private fun showWebView(visible: Boolean) {
        // Showing also focuses the view and brings it to the front so it gets key events, letting
        // shouldOverrideKeyEvent see BACK.
        mActivity.runOnUiThread {
            if (visible) {
                mWebView?.visibility = View.VISIBLE
                mWebView?.requestFocus()
                mWebView?.bringToFront()
            } else {
                mWebView?.visibility = View.GONE
            }
        }
    }

    /**
     * Inner, so it reads returnHost and calls cancelSIWA and showWebView on the enclosing client.
     */
    inner class SiwaWebViewClient : WebViewClient() {
        override fun onReceivedError(
            view: WebView?,
            errorCode: Int,
            description: String?,
            failingUrl: String?
        ) {
            Log.e(TAG, "onReceivedError:errorCode:$errorCode")
            cancelSIWA(RESULT_ERROR_LOGIN)
        }

        @TargetApi(android.os.Build.VERSION_CODES.M)
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            Log.e(TAG, "onReceivedError:error:$error")
            // Only a failed page ends the login; a failed script or image on it does not.
            if (request?.isForMainFrame != false) {
                cancelSIWA(RESULT_ERROR_LOGIN)
            }
        }

        // Apple ID and return-host pages stay in the WebView; any other link opens externally.
        fun handleUrl(view: WebView?, uri: Uri?): Boolean {
            val host = uri?.host
            if (host == APPLE_ID_DOMAIN) {
                showWebView(true)
            } else if (host == returnHost) {
                showWebView(false)
            } else {
                try {
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    // The view was built on the application context, which needs
                    // FLAG_ACTIVITY_NEW_TASK to start an activity.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    view?.context?.startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // True stops the WebView loading the link; false lets Apple ID and return-host
                // pages load in place.
                return true
            }
            return false
        }

        /**
         * BACK comes as both a down and an up event, so cancelSIWA can run twice; the second run
         * finds the listener taken and reports nothing.
         */
        override fun shouldOverrideKeyEvent(view: WebView?, event: KeyEvent?): Boolean {
            if (event != null) {
                if (KeyEvent.KEYCODE_BACK == event.keyCode) {
                    cancelSIWA(RESULT_CANCEL)
                }
            }
            // Only BACK is consumed, cancelling with RESULT_CANCEL; the page handles other keys.
            return KeyEvent.KEYCODE_BACK == event?.keyCode
        }

        @TargetApi(Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            val uri = request?.url
            return handleUrl(view, uri)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            val uri = Uri.parse(url)
            return handleUrl(view, uri)
        }

        /**
         * loadUrl does not go through shouldOverrideUrlLoading, so these checks also show or hide
         * the first page. Pages on other hosts leave visibility unchanged.
         */
        override fun onPageFinished(view: WebView?, url: String?) {
            val uri = Uri.parse(url)
            val host = uri.host
            if (host == returnHost) {
                showWebView(false)
            } else if (host == APPLE_ID_DOMAIN) {
                showWebView(true)
            }
        }
    }

    /**
     * Bridge methods run on a WebView background thread, so teardown is posted to the UI thread.
     */
    inner class JSInterface {
        @JavascriptInterface
        @Keep
        fun postMessage(message: String) {
            var code = RESULT_SUCCESS
            returnHost = null
            mActivity.runOnUiThread {
                if (mWebView?.parent != null) {
                    val parent = mWebView?.parent as ViewGroup
                    parent.removeView(mWebView)
                }
                mWebView?.stopLoading()
                mWebView?.visibility = View.GONE
                mWebView?.destroy()
                mWebView = null
            }
            // An empty message turns the result into RESULT_ERROR_LOGIN; the message itself is
            // passed on unchanged.
            if (message.isEmpty()) {
                code = RESULT_ERROR_LOGIN
            }
            // Locks the outer SiwaClient, the same monitor cancelSIWA uses, not this interface
            // object.
            synchronized(this@SiwaClient) { mOnLoginListener.also { mOnLoginListener = null } }?.onLogin(code, message)
        }
    }
}
