/*
 * Shows a device's web page in a full-screen WebView and tries candidate hosts in turn until one
 * loads. startConnect builds the list from the saved host plus two fixed fallbacks, and tryNext
 * loads the next one. Each main-frame load error calls tryNext again, so the shared attempt index
 * moves forward one host per failure. When the list runs out, showFail shows an overlay. Tapping
 * it, or long-pressing the page, opens askHost, which saves a typed host and restarts the attempts
 * from it.
 */
package com.caldanix.telemetry

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView

/**
 * 用 WebView 显示设备网页。
 *
 * 依次尝试：保存过的地址、http://caldanix.local/、热点地址 http://192.168.4.1/。
 * 全失败才让人填地址；长按页面也可以改地址。
 */
class MainActivity : Activity() {
    private lateinit var web: WebView
    private lateinit var overlay: TextView
    private lateinit var prefs: SharedPreferences
    /**
     * Ordered hosts to try. startConnect and askHost rebuild it before resetting attempt to 0.
     */
    private val candidates = ArrayList<String>()
    /**
     * Index of the next candidate to load, not the one loading now; tryNext reads it and then
     * increments it.
     */
    private var attempt = 0
    /**
     * Host loaded most recently, used to prefill the address dialog; it stays empty until the
     * first tryNext.
     */
    private var current = ""

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        prefs = getSharedPreferences("caldanix", MODE_PRIVATE)

        val root = FrameLayout(this)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
            setBackgroundColor(0xFF0B1220.toInt())
            webViewClient = object : WebViewClient() {
                // Only main-frame failures move on, so a broken image or script on a page that did
                // load does not abandon that host.
                override fun onReceivedError(v: WebView, r: WebResourceRequest, e: WebResourceError) {
                    if (r.isForMainFrame) tryNext() // 当前候选连不上，试下一个
                }
            }
        }
        root.addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        overlay = TextView(this).apply {
            setTextColor(0xFFE5E7EB.toInt())
            setBackgroundColor(0xFF0B1220.toInt())
            textSize = 15f
            gravity = Gravity.CENTER
            visibility = View.GONE
            setPadding(48, 48, 48, 48)
            setOnClickListener { askHost() }
        }
        root.addView(overlay, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // A long press on either view opens the dialog, and returning true consumes the event.
        web.setOnLongClickListener { askHost(); true }
        root.setOnLongClickListener { askHost(); true }
        setContentView(root)
        startConnect()
    }

    private fun startConnect() {
        candidates.clear()
        // A missing or empty saved value adds nothing, so the list then starts with the fallbacks.
        prefs.getString("host", "")?.takeIf { it.isNotEmpty() }?.let { candidates.add(it) }
        // The membership checks keep a fallback from being tried twice when the saved host already
        // equals it.
        if ("caldanix.local" !in candidates) candidates.add("caldanix.local")
        if ("192.168.4.1" !in candidates) candidates.add("192.168.4.1") // 热点默认
        attempt = 0
        overlay.visibility = View.GONE
        tryNext()
    }

    private fun tryNext() {
        // Once every candidate has failed, this shows the overlay instead of loading; any later
        // error lands here again and only redraws it.
        if (attempt >= candidates.size) { showFail(); return }
        val h = candidates[attempt++]
        current = h
        web.loadUrl(normalize(h))
    }

    private fun normalize(h: String): String {
        val t = h.trim()
        return if (t.startsWith("http")) {
            if (t.endsWith("/")) t else "$t/"
        } else "http://$t/"
    }

    private fun showFail() {
        overlay.text =
            "连不上 K10\n\n" +
            "试过：${candidates.joinToString("、")}\n\n" +
            "1. 手机要和 K10 在同一 WiFi；K10 热点模式时连 K10-Caldanix-Setup\n" +
            "2. 看 K10 屏幕上第 5 行显示的 IP，长按这里填进去\n" +
            "3. 路由器开了\"AP 隔离\"的话，手机也连不上\n\n" +
            "点这里改地址"
        overlay.visibility = View.VISIBLE
    }

    private fun askHost() {
        val input = EditText(this).apply {
            hint = "192.168.4.1"
            inputType = InputType.TYPE_CLASS_TEXT
            // Prefills the last tried host, so a long press partway through the attempts shows
            // which candidate was in use.
            setText(current.ifEmpty { "192.168.4.1" })
            setSelectAllOnFocus(true)
        }
        AlertDialog.Builder(this)
            .setTitle("K10 地址")
            .setMessage("看 K10 屏幕第 5 行。热点模式是 192.168.4.1；连路由器后是一个 192.168.x.x，也可以填 caldanix.local")
            .setView(input)
            .setPositiveButton("连接") { _, _ ->
                val h = input.text.toString().trim()
                // Empty input closes the dialog and leaves the list and the saved host unchanged.
                if (h.isEmpty()) return@setPositiveButton
                prefs.edit().putString("host", h).apply()
                // A typed host replaces the whole list, so only it and the .local name are tried;
                // the last fixed fallback is dropped until startConnect runs again.
                candidates.clear()
                candidates.add(h)
                if ("caldanix.local" !in candidates) candidates.add("caldanix.local")
                attempt = 0
                overlay.visibility = View.GONE
                tryNext()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Back moves through the page history first and finishes the activity only when there is
        // no history left.
        if (web.canGoBack()) web.goBack() else finish()
    }

    override fun onDestroy() {
        // The WebView is torn down before the activity so it does not outlive it.
        web.destroy()
        super.onDestroy()
    }
}
