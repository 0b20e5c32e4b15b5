/*
 * The app's start here, standing in for Android's launcher: it launches the manifest's launcher
 * activity through Robolectric and prints what the screen then shows. Robolectric's WebView loads
 * no page. Run it with `mvn -q test -Dtest=Launch`; its name keeps it out of a plain `mvn test`.
 */
package com.caldanix.telemetry

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun launch() {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val type = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        val root = (activity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0) as ViewGroup
        println("${activity.title}: loading ${shadowOf(root.getChildAt(0) as WebView).lastLoadedUrl}")
        println("failure overlay: " + if (root.getChildAt(1).visibility == View.VISIBLE) "shown" else "hidden")
    }
}
