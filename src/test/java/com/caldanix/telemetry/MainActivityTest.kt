/*
 * Drives MainActivity under Robolectric and checks which host its WebView loads, how main-frame
 * load errors walk a fallback list before a failure overlay appears, how a typed host is saved,
 * and how back and destroy behave. launch seeds the optional saved host, builds the activity and
 * caches its WebView and overlay. fail and answerDialog then act on those cached views, so every
 * test must call launch before either of them.
 */
package com.caldanix.telemetry

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Reassigned by each launch, so a test that relaunches acts on the newest activity only.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var web: WebView
    private lateinit var overlay: TextView

    /**
     * Read fresh on every access from the same preferences file and "host" key that the tests
     * expect the activity to use.
     */
    private val prefs get() =
        RuntimeEnvironment.getApplication().getSharedPreferences("caldanix", Context.MODE_PRIVATE)

    private fun launch(savedHost: String? = null): MainActivity {
        // A null savedHost leaves the preferences untouched; commit writes synchronously, so the
        // value is in place before setup lets the activity read it.
        savedHost?.let { prefs.edit().putString("host", it).commit() }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Relies on layout order: child 0 must be the WebView and child 1 the overlay, or the
        // casts below throw.
        val root = (controller.get().findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup
        web = root.getChildAt(0) as WebView
        overlay = root.getChildAt(1) as TextView
        return controller.get()
    }

    private fun loaded() = shadowOf(web).lastLoadedUrl

    private fun fail(mainFrame: Boolean = true) {
        // Only isForMainFrame affects the outcome here; the URL is null because the tests never
        // look at it.
        val request = object : WebResourceRequest {
            override fun getUrl() = null
            override fun isForMainFrame() = mainFrame
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "host not found"
        }
        // Calls the activity's client directly, because Robolectric's WebView loads nothing and so
        // never reports an error of its own.
        shadowOf(web).webViewClient.onReceivedError(web, request, error)
    }

    /** Types [text] into the dialog that is up, checks its prefill, and taps its positive button. */
    private fun answerDialog(prefill: String, text: String) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val input = shadowOf(dialog).view as EditText
        assertEquals(prefill, input.text.toString())
        input.setText(text)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work posted by the click, so the save and the new load are done before the test
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launchLoadsTheLocalNameFirstWithTheScreenKeptOn() {
        val activity = launch()
        assertEquals("http://caldanix.local/", loaded())
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals("Caldanix", activity.packageManager.getApplicationLabel(activity.applicationInfo))
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun savedHostIsNormalisedTriedFirstAndNotRepeated() {
        launch("https://k10.lan")
        assertEquals("https://k10.lan/", loaded())
        launch("http://k10.lan:8080/")
        assertEquals("http://k10.lan:8080/", loaded())
        launch("caldanix.local")
        fail()
        assertEquals("http://192.168.4.1/", loaded())
        fail()
        assertTrue(overlay.text.contains("试过：caldanix.local、192.168.4.1\n"))
    }

    @Test
    fun mainFrameErrorsWalkTheFallbacksAndSubResourceErrorsKeepTheHost() {
        launch(" k10.lan ")
        fail(mainFrame = false)
        // A sub-resource error leaves the page alone; the loaded URL is trimmed even though the
        // saved value keeps its spaces.
        assertEquals("http://k10.lan/", loaded())
        fail()
        assertEquals("http://caldanix.local/", loaded())
        fail()
        assertEquals("http://192.168.4.1/", loaded())
        assertEquals(View.GONE, overlay.visibility)
        fail()
        assertEquals(View.VISIBLE, overlay.visibility)
        // The overlay lists hosts as they were saved, spaces included.
        assertTrue(overlay.text.contains(" k10.lan 、caldanix.local、192.168.4.1"))
        fail()
        // Errors after the list is used up keep the last URL and keep the overlay shown.
        assertEquals("http://192.168.4.1/", loaded())
        assertEquals(View.VISIBLE, overlay.visibility)
    }

    @Test
    fun typedHostIsSavedAndTriedBeforeTheLocalNameOnly() {
        launch()
        fail()
        fail()
        overlay.performClick()
        // The prefill is the last host tried; the typed text is trimmed before it is saved.
        answerDialog(prefill = "192.168.4.1", text = "  k10.lan ")
        assertEquals("k10.lan", prefs.getString("host", null))
        assertEquals(View.GONE, overlay.visibility)
        assertEquals("http://k10.lan/", loaded())
        fail()
        assertEquals("http://caldanix.local/", loaded())
        fail()
        assertEquals(View.VISIBLE, overlay.visibility)
        assertTrue(overlay.text.contains("试过：k10.lan、caldanix.local\n"))
    }

    @Test
    fun longPressOpensTheDialogAndEmptyInputChangesNothing() {
        launch()
        shadowOf(web).onLongClickListener.onLongClick(web)
        // Blank input saves nothing and leaves the current page and fallback order unchanged.
        answerDialog(prefill = "caldanix.local", text = "   ")
        assertNull(prefs.getString("host", null))
        assertEquals("http://caldanix.local/", loaded())
        fail()
        assertEquals("http://192.168.4.1/", loaded())
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun backWalksTheHistoryThenFinishesAndDestroyTearsDownTheWebView() {
        val activity = launch()
        shadowOf(web).pushEntryToHistory("http://caldanix.local/")
        shadowOf(web).pushEntryToHistory("http://caldanix.local/page")
        // With two history entries the first back calls goBack, and the second back finishes the
        // activity.
        activity.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        controller.destroy()
        assertTrue(shadowOf(web).wasDestroyCalled())
    }
}
