/*
 * Shows only HTTPS pages on the repository site's host inside a WebView. It sends other main-frame
 * https or mailto links to outside apps and drops the rest. The url extra is checked before any
 * view is built. Cookies are reset, filled from the offline session list and flushed in a
 * coroutine before the first load, so that request carries them.
 */
package com.drataro.streaming

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/** In-app viewer for only the site's own HTTPS pages. */
class DrataroWebPageActivity : ComponentActivity() {
  private lateinit var page: WebView

  private val origin: Uri
    get() = Uri.parse(DrataroRepository.site)

  /**
   * A port of -1 means the URI names none, so the default 443 applies. Any user part before the
   * host is rejected even when the host matches.
   */
  private fun ownPage(url: Uri): Boolean =
    url.scheme == "https" &&
      url.host == origin.host &&
      url.port in listOf(-1, 443) &&
      url.userInfo == null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    enforceAndroidVersionPolicy()
    val url = Uri.parse(intent.getStringExtra("url").orEmpty())
    if (!ownPage(url)) {
      finish()
      return
    }
    page = WebView(this).apply {
      settings.javaScriptEnabled = true
      settings.domStorageEnabled = true
      settings.allowFileAccess = false
      settings.allowContentAccess = false
      webViewClient = object : WebViewClient() {
        override fun shouldOverrideUrlLoading(
          view: WebView,
          request: WebResourceRequest,
        ): Boolean {
          val target = request.url
          // Returning false lets the WebView load its own pages. The true below blocks every other
          // URL, including subframes and non-https schemes.
          if (ownPage(target)) return false
          if (request.isForMainFrame && target.scheme in setOf("https", "mailto")) {
            // If no app can handle the link, startActivity throws and a toast shows the support
            // contact instead.
            runCatching { startActivity(Intent(Intent.ACTION_VIEW, target)) }
              .onFailure {
                Toast.makeText(
                  this@DrataroWebPageActivity,
                  "Contato: suporte@app-support.example",
                  Toast.LENGTH_LONG,
                ).show()
              }
          }
          return true
        }
      }
    }
    setContentView(page)
    // Back walks the WebView history first and leaves only when none remains.
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() = if (page.canGoBack()) {
        page.goBack()
      } else {
        finish()
      }
    })
    lifecycleScope.launch {
      val cookies = CookieManager.getInstance()
      val origin = DrataroRepository.site
      cookies.setAcceptCookie(true)
      cookies.setAcceptThirdPartyCookies(page, false)
      // Max-Age=0 expires any stored drataro_my_list_session before the offline cookies are added.
      cookies.setCookie(
        origin,
        "drataro_my_list_session=; Path=/; Max-Age=0; Secure; HttpOnly",
      )
      DrataroRepository.offlineSessionCookies().forEach { cookie ->
        cookies.setCookie(
          origin,
          "${cookie.name}=${cookie.value}; Path=/; Secure; HttpOnly; SameSite=Strict",
        )
      }
      cookies.flush()
      page.loadUrl(url.toString())
    }
  }

  override fun onDestroy() {
    // page stays uninitialized when onCreate ended early on a rejected url, so destroying it
    // unchecked would throw.
    if (::page.isInitialized) {
      page.destroy()
    }
    super.onDestroy()
  }
}

fun Context.openDrataroPage(url: String) =
  startActivity(
    Intent(this, DrataroWebPageActivity::class.java)
      .putExtra("url", url),
  )
