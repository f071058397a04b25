/*
 * Robolectric tests for the FloatWindowByJs plug-in, each on a fresh activity and plug-in
 * instance. The plug-in is built only after the host activity and app id are set. Helpers read the
 * window's layout params through the WebView's parent and list added windows from the shadow
 * window manager. The drag helper replays a synthetic down, move and up gesture. The tests cover
 * permissions, layout, visibility, dragging and snapping, web content, messaging, pixel
 * conversion, the one-pixel window and main-thread dispatch.
 */
import android.Manifest.permission.CAMERA
import android.app.Activity
import android.os.Looper
import android.provider.Settings
import android.view.*
import android.view.MotionEvent.*
import android.view.WindowManager.LayoutParams
import android.view.WindowManager.LayoutParams.*
import io.dcloud.uts.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import uts.sdk.modules.androidFloatwindow.FloatWindowByJs

@RunWith(RobolectricTestRunner::class)
class FloatWindowTest {
	val ctrl = Robolectric.buildActivity(Activity::class.java).setup()
	val fw = ctrl.get().let { UTSAndroid.hostActivity = it; UTSAndroid.hostAppId = "__UNI__TEST"; FloatWindowByJs() }
	val web = shadowOf(fw.getWebViewByJs())
	val heard = mutableListOf<String>()
	val callback = object : UTSCallback() { override fun invoke(vararg args: Any?) { heard += args.joinToString() } }
	/**
	 * The WebView's parent is the layout added to the window manager, so its params are the live
	 * window params.
	 */
	val root get() = fw.getWebViewByJs().parent as View
	val params get() = root.layoutParams as LayoutParams
	val at get() = listOf(params.x, params.y)
	val windows get() = Shadow.extract<ShadowWindowManagerImpl>(ctrl.get().windowManager).views

	fun idle() = shadowOf(Looper.getMainLooper()).idle()
	/**
	 * Down at the origin, then move and up at (dx, dy), so the move delta equals the whole offset
	 * and must exceed the touch slop to count as a drag.
	 */
	fun drag(dx: Float, dy: Float) {
		for ((action, f) in listOf(ACTION_DOWN to 0f, ACTION_MOVE to 1f, ACTION_UP to 1f))
			root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, dx * f, dy * f, 0))
	}

	@Test fun runtimePermission() {
		fw.requestPermisonsByJs(CAMERA, callback)
		assertFalse(fw.isHavePermisionByJs(CAMERA))
		shadowOf(ctrl.get().application).grantPermissions(CAMERA)
		fw.requestPermisonsByJs(CAMERA, callback)
		assertTrue(fw.isHavePermisionByJs(CAMERA))
		// The first request fails (false); the second follows a grant through the shadow
		// application (true).
		assertEquals(listOf("false", "true"), heard)
	}

	@Test fun overlayPermission() {
		ShadowSettings.setCanDrawOverlays(false)
		fw.requestPermisionByJs(callback)
		ctrl.pause().resume()
		fw.requestPermisionByJs(callback)
		// Two refused requests and this call each start a settings activity, so three intents are
		// checked below against the expected action and package data.
		fw.goNotifationSettingByJs()
		ShadowSettings.setCanDrawOverlays(true)
		ctrl.pause().resume()
		assertTrue(fw.checkPermissionByJs())
		assertEquals(listOf("false", "true"), heard)
		for (intent in List(3) { shadowOf(ctrl.get()).nextStartedActivity })
			assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION + " package:uni.app.UNI9E2D049", "${intent.action} ${intent.data}")
	}

	@Test fun setUpAndShow() {
		fw.setFixedWidthHeightByJs(true, 200, 100)
		fw.setGravityMoreByJs(Gravity.END, 5, 6)
		fw.hasEditTextByJs(true)
		fw.setImmersionStatusBarByJs(true)
		fw.createAndShowByJs()
		assertTrue(root in windows && fw.isShowByJs())
		// hasEditText(true) clears FLAG_NOT_FOCUSABLE and immersion sets FLAG_LAYOUT_IN_SCREEN, so
		// only the latter survives the mask.
		assertEquals(listOf(200, 100, Gravity.END, 5, 6, FLAG_LAYOUT_IN_SCREEN), params.run {
			listOf(width, height, gravity, x, y, flags and (FLAG_NOT_FOCUSABLE or FLAG_LAYOUT_IN_SCREEN)) })
		fw.setGravityByJs(Gravity.BOTTOM)
		// Gravity given without offsets resets x and y to 0.
		assertEquals(listOf(Gravity.BOTTOM, 0, 0), listOf(params.gravity) + at)
	}

	@Test fun windowState() {
		fw.createAndShowByJs()
		fw.hideByJs()
		assertFalse(fw.isShowByJs())
		fw.showByJs()
		fw.updateWindowByJs()
		assertTrue(fw.isShowByJs())
		fw.dismissByJs()
		assertFalse(fw.isShowByJs() || root in windows)
		// A dismissed window can be added again.
		fw.createAndShowByJs()
		assertTrue(fw.isShowByJs())
	}

	@Test fun dragging() {
		fw.createAndShowByJs()
		fw.setBorderByJs(0, 0, 400, 600)
		val r = 400 - root.width
		val b = 600 - root.height
		// The index is the side pattern. Each round starts at (290, 470) and drags 20,20 to (310,
		// 490) before snapping. The round then expects no snap, left, right, top, bottom, the
		// nearer side (right), the nearer of top and bottom (bottom), and the nearest edge
		// (right).
		listOf(310 to 490, 0 to 490, r to 490, 310 to 0, 310 to b, r to 490, 310 to b, r to 490).forEachIndexed { side, snapped ->
			fw.setLocationByJs(290, 470)
			fw.setSidePatternByJs(side)
			drag(20f, 20f)
			assertEquals("side $side", snapped.toList(), at)
		}
		drag(10f, 10f)
		assertEquals(listOf(r, 490), at)
		fw.setSidePatternByJs(0)
		// With pattern 0 a huge drag clamps to the bottom-left corner (0, b); once dragging is
		// disabled, the next drag leaves it there.
		drag(-1000f, 1000f)
		fw.setDragEnableByJs(false)
		drag(50f, -50f)
		assertEquals(listOf(0, b), at)
	}

	@Test fun showPattern() {
		fw.setShowPatternByJs(1)
		fw.createAndShowByJs()
		// Stopping the only activity drops the started count to 0, which pattern 1 hides;
		// restarting shows it again, but an explicit hide persists across the restart.
		ctrl.pause().stop()
		assertFalse(fw.isShowByJs())
		ctrl.start().resume()
		assertTrue(fw.isShowByJs())
		fw.hideByJs()
		ctrl.pause().stop().start().resume()
		assertFalse(fw.isShowByJs())
	}

	@Test fun webContent() {
		fw.loadUrlByJs("https://a.test/")
		assertEquals("https://a.test/", web.lastLoadedUrl)
		fw.loadStaticHtmlFileByJs("/index.html")
		// A static file resolves under the asset folder for the host app id.
		assertEquals("file:///android_asset/apps/__UNI__TEST/www/index.html", web.lastLoadedUrl)
		fw.destoyWebViewByJs()
		// Destruction is checked only after idling the main looper.
		idle()
		assertTrue(web.wasDestroyCalled())
	}

	@Test fun messages() {
		val msg = "say \"hi\"\\\nbye"
		fw.sendDataToJsByJs(2, msg)
		fw.onListenerWebDataByJs(callback)
		val page = web.getJavascriptInterface("floatWindow")
		page.javaClass.getMethod("postMessage", Int::class.java, String::class.java).invoke(page, 3, msg)
		idle()
		// Quotes, backslashes and the newline all come out escaped inside the JavaScript string.
		assertEquals("onFloatWindowData(2, \"say \\\"hi\\\"\\\\\\nbye\")", web.lastEvaluatedJavascript)
		// The listener receives the type and the unchanged text.
		assertEquals(listOf("3, $msg"), heard)
	}

	@Config(qualifiers = "xhdpi")
	@Test fun pixelConversion() {
		// xhdpi is density 2.0: 10 gives 20, and 21 gives 10.5, which rounds to 11.
		assertEquals(listOf(20, 11), listOf(fw.convertHtmlPxToAndroidPxByJs(10), fw.convertAndroidPxToHtmlPxByJs(21)))
	}

	@Test fun onePxWindow() {
		val before = windows.size
		fw.showOnePxWindowByJs(true)
		// The second show is ignored, so exactly one 1x1, non-touchable window is added, and
		// showing false removes it.
		fw.showOnePxWindowByJs(true)
		val px = windows.last().layoutParams as LayoutParams
		assertEquals(listOf(before + 1, 1, 1), listOf(windows.size, px.width, px.height))
		assertNotEquals(0, px.flags and FLAG_NOT_TOUCHABLE)
		fw.showOnePxWindowByJs(false)
		assertEquals(before, windows.size)
	}

	@Test fun runInMainThread() {
		fw.runInMainThreadByJs(callback)
		// The callback is posted, so nothing is heard until the main looper idles.
		assertTrue(heard.isEmpty())
		idle()
		assertEquals(1, heard.size)
	}
}
