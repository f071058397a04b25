/*
 * Plays the host and a page, driving FloatWindowByJs through one session under Robolectric.
 * UTSAndroid's host activity and app id are set before the plug-in is constructed, as the tests
 * also do. The session refuses and then grants overlay permission, configures, loads and shows the
 * window, and exchanges one message each way. It then converts pixels and steps through hide, show
 * and dismiss, printing what the page would receive.
 */
import android.app.Activity
import android.os.Looper
import android.view.Gravity
import io.dcloud.uts.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import uts.sdk.modules.androidFloatwindow.FloatWindowByJs

/** The start: does the host's part and drives FloatWindowByJs as a page would. */
@RunWith(RobolectricTestRunner::class)
class FloatWindowExample {
	/**
	 * Each callback prints its name and arguments, so the output shows what reached the page and
	 * in what order.
	 */
	fun page(name: String) = object : UTSCallback() {
		override fun invoke(vararg args: Any?) = println("page gets $name ${args.toList()}")
	}

	@Test fun run() {
		val activity = Robolectric.buildActivity(Activity::class.java).setup()
		UTSAndroid.hostActivity = activity.get()
		UTSAndroid.hostAppId = "__UNI__EXAMPLE"
		val fw = FloatWindowByJs()
		val web = shadowOf(fw.getWebViewByJs())

		val permission = page("overlay permission")
		ShadowSettings.setCanDrawOverlays(false)
		fw.requestPermisionByJs(permission)
		println("opened settings for ${shadowOf(activity.get()).nextStartedActivity.data}, refused")
		// The permission result arrives when the asking activity resumes; overlays are still
		// refused here, so the callback prints false.
		activity.pause().resume()
		fw.requestPermisionByJs(permission)
		ShadowSettings.setCanDrawOverlays(true)
		// This resume follows the grant, so the second request's callback prints true.
		activity.pause().resume()

		fw.setFixedWidthHeightByJs(true, 300, 200)
		fw.setGravityMoreByJs(Gravity.END, 0, 100)
		fw.setDragEnableByJs(true)
		fw.setBorderByJs(0, 0, 320, 470)
		// Per the tests, side pattern 5 snaps a released drag to the nearer of the left and right
		// edges, and show pattern 1 keeps the window visible while any activity is started.
		fw.setSidePatternByJs(5)
		fw.setShowPatternByJs(1)
		fw.loadStaticHtmlFileByJs("/index.html")
		fw.createAndShowByJs()
		println("loaded ${web.lastLoadedUrl}, shown: ${fw.isShowByJs()}")

		// The script is posted to the main looper and runs at the idle below, with the quotes in
		// the message escaped into a JavaScript string.
		fw.sendDataToJsByJs(1, "hello \"page\"")
		fw.onListenerWebDataByJs(page("web data"))
		val bridge = web.getJavascriptInterface("floatWindow")
		// This calls the bridge method by reflection, as page script would; its listener only
		// fires once the main looper is idled.
		bridge.javaClass.getMethod("postMessage", Int::class.java, String::class.java).invoke(bridge, 2, "hi")
		shadowOf(Looper.getMainLooper()).idle()
		println("page ran ${web.lastEvaluatedJavascript}")

		println("10 html px: ${fw.convertHtmlPxToAndroidPxByJs(10)}; 10 px: ${fw.convertAndroidPxToHtmlPxByJs(10)} html px")
		// After dismiss the window is removed, so the last line prints false.
		for ((name, call) in listOf("hide" to fw::hideByJs, "show" to fw::showByJs, "dismiss" to fw::dismissByJs)) {
			call()
			println("after $name, shown: ${fw.isShowByJs()}")
		}
	}
}
