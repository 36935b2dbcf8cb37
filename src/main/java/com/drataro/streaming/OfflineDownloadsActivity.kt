/*
 * Shows the site's offline downloads page in a restricted WebView under a native bar with a back
 * button, and hands offline playback to NativeOfflinePlayback. onCreate builds the views, sets up
 * link handling, fullscreen video and the back button, then a coroutine replaces the session
 * cookies before loading /offline/. Each finished offline page, and each resume, pushes an account
 * subject built from the signed-in email into the page. onDestroy closes the playback helper and
 * then destroys the WebView.
 */
package com.drataro.streaming

import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.lifecycleScope
import java.util.Locale
import kotlinx.coroutines.launch
import org.json.JSONObject

class OfflineDownloadsActivity:ComponentActivity(){
    /**
     * fullScreen and fullCallback are set together while a custom video view covers the layout,
     * and leaveFullScreen clears both.
     */
    private lateinit var web:WebView; private lateinit var root:FrameLayout; private var fullScreen:View?=null; private var fullCallback:WebChromeClient.CustomViewCallback?=null
    private val nativePlayback by lazy { NativeOfflinePlayback(this,lifecycleScope) }
    /**
     * Parsed again on every access, so host checks always use the current DrataroRepository.site.
     */
    private val base get() = android.net.Uri.parse(DrataroRepository.site)
    override fun onCreate(savedInstanceState:Bundle?){
        super.onCreate(savedInstanceState); enforceAndroidVersionPolicy(); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        root=FrameLayout(this).apply{setBackgroundColor(Color.rgb(2,3,52))}
        val surface=LinearLayout(this).apply{orientation=LinearLayout.VERTICAL}
        // Converts 56dp to pixels, e.g. density 2.75 gives 154 px, used for the bar height and the
        // square back button.
        val barHeight=(56*resources.displayMetrics.density).toInt()
        val bar=LinearLayout(this).apply{gravity=Gravity.CENTER_VERTICAL}
        ImageButton(this).apply{setImageResource(R.drawable.ic_offline_back);contentDescription="Voltar";val t=TypedValue(); if(theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless,t,true)) setBackgroundResource(t.resourceId); setOnClickListener{finish()}}.also{bar.addView(it,LinearLayout.LayoutParams(barHeight,barHeight))}
        TextView(this).apply{text="Downloads offline";textSize=16f;setTextColor(Color.WHITE)}.also{bar.addView(it)}
        web=WebView(this).apply{setBackgroundColor(Color.rgb(2,3,52));settings.javaScriptEnabled=true;settings.domStorageEnabled=true;settings.allowFileAccess=false;settings.allowContentAccess=false;settings.mixedContentMode=WebSettings.MIXED_CONTENT_NEVER_ALLOW;settings.javaScriptCanOpenWindowsAutomatically=false;settings.setSupportMultipleWindows(false); settings.mediaPlaybackRequiresUserGesture=true
            // Offline pages of the site stay in the WebView, other pages of the site open externally, everything else is blocked
            webViewClient=object:WebViewClient(){override fun shouldOverrideUrlLoading(view:WebView,request:WebResourceRequest):Boolean{val u=request.url; if(u.scheme=="https"&&u.host==base.host&&(u.path?:"").startsWith("/offline/")) return false; if(u.scheme=="https"&&u.host==base.host) startActivity(Intent(Intent.ACTION_VIEW,u)); return true}; override fun onPageFinished(view:WebView,url:String){val u=android.net.Uri.parse(url); if(u.scheme=="https"&&u.host==base.host&&(u.path?:"").startsWith("/offline/")){nativePlayback.connectLegacyPage(view,base); refreshAccountBinding()}}}
            // A second custom view arriving while one is shown is refused at once through its own
            // callback, which keeps the single fullScreen slot consistent.
            webChromeClient=object:WebChromeClient(){override fun onShowCustomView(view:View,callback:CustomViewCallback){if(fullScreen!=null){callback.onCustomViewHidden();return}; fullScreen=view;fullCallback=callback;surface.visibility=View.GONE;root.addView(view,FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));WindowCompat.getInsetsController(window,root).run{systemBarsBehavior=WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE;hide(WindowInsetsCompat.Type.systemBars())};requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE}; override fun onHideCustomView(){leaveFullScreen()}}
        }
        // Runs before any URL loads, because loading only starts later in the coroutine.
        nativePlayback.install(web,base)
        // The WebView gets height 0 with weight 1 so it fills all space below the bar.
        surface.addView(bar,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,barHeight)); surface.addView(web,LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1f)); root.addView(surface); setContentView(root)
        // Back leaves fullscreen first and otherwise finishes the activity, so WebView history is
        // never walked back.
        onBackPressedDispatcher.addCallback(this,object:OnBackPressedCallback(true){override fun handleOnBackPressed(){if(fullScreen!=null) leaveFullScreen() else finish()}})
        lifecycleScope.launch {
            val cookies=CookieManager.getInstance(); cookies.setAcceptCookie(true); cookies.setAcceptThirdPartyCookies(web,false)
            val sessionCookies=DrataroRepository.offlineSessionCookies()
            // Clear the list session cookie before installing the offline session cookies
            cookies.setCookie(DrataroRepository.site,"drataro_my_list_session=; Path=/; Max-Age=0; Secure; HttpOnly")
            // Each offline cookie is scoped to the site root as Secure, HttpOnly and
            // SameSite=Strict, and flush persists them before the page load.
            sessionCookies.forEach{cookie->cookies.setCookie(DrataroRepository.site,"${cookie.name}=${cookie.value}; Path=/; Secure; HttpOnly; SameSite=Strict")}
            cookies.flush()
            val url=base.buildUpon().path("/offline/").appendQueryParameter("app","1").appendQueryParameter("native","3")
            // type and id are appended only when both are valid: type must be one of four values
            // and id 1 to 160 lowercase letters, digits or hyphens, e.g. type=episode&id=abc-12;
            // otherwise the plain list loads.
            intent.getStringExtra("type")?.takeIf{it in setOf("episode","feature","extra","trailer")}?.let{type->intent.getStringExtra("id")?.takeIf{it.matches(Regex("[a-z0-9-]{1,160}"))}?.let{id->url.appendQueryParameter("type",type).appendQueryParameter("id",id)}}
            web.loadUrl(url.build().toString())
        }
    }
    /**
     * Resends the account whenever the activity returns to the foreground, so the page sees the
     * current session.
     */
    override fun onResume(){super.onResume(); if(::web.isInitialized) refreshAccountBinding()}
    /**
     * No account yields an empty email before offlineAccountSubject; JSONObject.quote makes a JS
     * string literal, and ?. makes the call do nothing on pages without DrataroOffline.
     */
    private fun refreshAccountBinding(){val subject=offlineAccountSubject(DrataroRepository.session.value.account?.email.orEmpty().trim().lowercase(Locale.ROOT)); web.evaluateJavascript("window.DrataroOffline?.setAccount(${JSONObject.quote(subject)})",null)}
    /**
     * The surface is root's first child because it was added before any fullscreen view, so it is
     * the one made visible again; orientation is released.
     */
    private fun leaveFullScreen(){fullScreen?.let(root::removeView);fullScreen=null;fullCallback?.onCustomViewHidden();fullCallback=null;(root.getChildAt(0) as? LinearLayout)?.visibility=View.VISIBLE;WindowCompat.getInsetsController(window,root).show(WindowInsetsCompat.Type.systemBars());requestedOrientation=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED}
    /**
     * Playback is closed before the WebView is stopped and destroyed.
     */
    override fun onDestroy(){nativePlayback.close(); if(::web.isInitialized){web.stopLoading();web.destroy()}; super.onDestroy()}
}
