/*
 * Shows one WebView in a system overlay window (TYPE_APPLICATION_OVERLAY) and lets it be
 * positioned, dragged, snapped to an edge, hidden and messaged. A single LayoutParams holds size,
 * gravity, offset and flags; the setters change it, but only createAndShow, setLocation, dragging
 * and updateWindow hand it to the WindowManager. Set layout before createAndShow or call
 * updateWindow afterwards. Visibility combines an explicit hide flag with a show pattern fed by
 * activity start/stop callbacks from the whole application. Page messages arrive through a
 * JavaScript interface named floatWindow and are posted to the main thread. An overlay-permission
 * request opens system settings and reports on the asking activity's next resume.
 */
package com.lzf.easyfloat

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.Rect
import android.net.Uri
import android.os.*
import android.provider.Settings
import android.view.*
import android.view.MotionEvent.*
import android.view.WindowManager.LayoutParams
import android.view.WindowManager.LayoutParams.*
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import org.json.JSONObject

/** One overlay window holding one WebView; README.md gives the page contract. */
class WindowFloatManger(val activity: Activity) {
	interface OnDataFromWebListener { fun onDataFromWeb(type: Int, data: String) }
	interface OnPermisionResult { fun onPermisionResult(on: Boolean) }

	private val app = activity.application
	private val wm = app.getSystemService(WindowManager::class.java)!!
	private val main = Handler(Looper.getMainLooper())
	private val topLeft = Gravity.TOP or Gravity.START
	/**
	 * Starts at wrap-content size, not focusable (so other apps keep the keyboard) and top-left
	 * gravity.
	 */
	private val params = overlay(WRAP_CONTENT, FLAG_NOT_FOCUSABLE)
	private val webView = WebView(app)
	private val root = object : FrameLayout(app) {
		// Returns true only once a gesture has passed the touch slop, so taps still reach the
		// WebView while a drag takes the rest of the gesture from it.
		override fun onInterceptTouchEvent(e: MotionEvent) = onDrag(e)
		override fun onTouchEvent(e: MotionEvent): Boolean { onDrag(e); return drag }
	}
	private var added = false
	private var hidden = false
	private var drag = true
	private var dragging = false
	private var downX = 0f
	private var downY = 0f
	private var border: Rect? = null
	private var side = 0
	private var showPattern = 0
	/** Started activities, this manager's own included. */
	private var startedCount = 1
	private var ownStarted = true
	private var onePx: View? = null
	private var dataListener: OnDataFromWebListener? = null
	private var permisionResult: OnPermisionResult? = null
	/**
	 * Holds the activity that opened overlay settings; it is cleared on that activity's next
	 * resume, so each request reports once.
	 */
	private var asking: Activity? = null

	init {
		webView.settings.javaScriptEnabled = true
		webView.addJavascriptInterface(object {
			@JavascriptInterface
			fun postMessage(type: Int, data: String) { main.post { dataListener?.onDataFromWeb(type, data) } }
		}, "floatWindow")
		root.addView(webView, MATCH_PARENT, MATCH_PARENT)
		app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
			override fun onActivityStarted(a: Activity) = started(a, 1)
			override fun onActivityStopped(a: Activity) = started(a, -1)
			override fun onActivityResumed(a: Activity) {
				if (a !== asking) return
				asking = null
				permisionResult?.onPermisionResult(checkPermission())
			}
			override fun onActivityCreated(a: Activity, b: Bundle?) {}
			override fun onActivityPaused(a: Activity) {}
			override fun onActivitySaveInstanceState(a: Activity, b: Bundle) {}
			override fun onActivityDestroyed(a: Activity) {}
		})
	}

	private fun started(a: Activity, change: Int) {
		startedCount += change
		// For example, stopping the only started activity takes the count from 1 to 0 and sets
		// ownStarted false if it is this manager's activity.
		if (a === activity) ownStarted = change > 0
		applyVisibility()
	}

	private fun applyVisibility() {
		// Pattern 0 follows this manager's activity, 1 means any activity is started, 2 means none
		// is (app in background), and other values always allow showing; hide() overrides every
		// pattern.
		val allowed = when (showPattern) { 0 -> ownStarted; 1 -> startedCount > 0; 2 -> startedCount == 0; else -> true }
		root.visibility = if (!hidden && allowed) View.VISIBLE else View.GONE
	}

	private fun overlay(size: Int, flags: Int) =
		LayoutParams(size, size, TYPE_APPLICATION_OVERLAY, flags, PixelFormat.TRANSLUCENT).apply { gravity = topLeft }

	private fun flag(f: Int, on: Boolean) {
		// Sets the bit when on and clears it when off; it takes effect only at the next add or
		// update.
		params.flags = if (on) params.flags or f else params.flags and f.inv()
	}

	private val metrics get() = app.resources.displayMetrics
	/**
	 * Clamping and snapping use the border rectangle if one was set, otherwise the whole display
	 * in pixels.
	 */
	private fun bounds() = border ?: metrics.run { Rect(0, 0, widthPixels, heightPixels) }

	private fun onDrag(e: MotionEvent): Boolean {
		if (!drag) return false
		// Deltas are measured from the last reference point, not from the gesture start, because
		// the reference advances after each applied move.
		val dx = (e.rawX - downX).toInt()
		val dy = (e.rawY - downY).toInt()
		when (e.actionMasked) {
			ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; dragging = false }
			ACTION_MOVE -> if (dragging || Math.hypot(dx * 1.0, dy * 1.0) > ViewConfiguration.get(app).scaledTouchSlop) {
				// With other gravities x and y count from a different edge (END counts x from the
				// right), so the window is first re-anchored top-left at its current screen
				// position to make added deltas move it correctly.
				if (!dragging && params.gravity != topLeft) {
					val at = IntArray(2).also { root.getLocationOnScreen(it) }
					setGravity(topLeft, at[0], at[1])
				}
				dragging = true
				val b = bounds()
				// Keeps the window inside the bounds: with right 400 and width 90, x is capped at
				// 310. Because the lower bound is applied last, it wins when the window is wider
				// than the bounds.
				params.x = (params.x + dx).coerceAtMost(b.right - root.width).coerceAtLeast(b.left)
				params.y = (params.y + dy).coerceAtMost(b.bottom - root.height).coerceAtLeast(b.top)
				// Advancing by the truncated integer delta carries the fractional remainder into
				// the next move.
				downX += dx
				downY += dy
				updateWindow()
			}
			// Only a release that ended a drag snaps; a tap leaves the position alone.
			ACTION_UP, ACTION_CANCEL -> if (dragging) snapToSide()
		}
		return dragging
	}

	private fun snapToSide() {
		val b = bounds()
		val w = root.width
		val h = root.height
		// Distances to the left, right, top and bottom edges, in that order.
		val gaps = listOf(params.x - b.left, b.right - w - params.x, params.y - b.top, b.bottom - h - params.y)
		// Patterns 1 to 4 are fixed edges; 5 takes the nearer side (left on a tie), 6 the nearer
		// of top and bottom (top on a tie), and 7 the nearest of all four (first in order on a
		// tie); other values do not snap. For example, bounds 0..400, width 90 and x 310 give gaps
		// 310 and 0, so pattern 5 puts x at 310.
		val edge = when (side) {
			5 -> if (gaps[0] <= gaps[1]) 1 else 2
			6 -> if (gaps[2] <= gaps[3]) 3 else 4
			7 -> gaps.indexOf(gaps.min()) + 1
			else -> side
		}
		when (edge) {
			1 -> params.x = b.left
			2 -> params.x = b.right - w
			3 -> params.y = b.top
			4 -> params.y = b.bottom - h
		}
		updateWindow()
	}

	fun setFixedWidthHeight(fixed: Boolean, width: Int, height: Int) {
		params.width = if (fixed) width else WRAP_CONTENT
		params.height = if (fixed) height else WRAP_CONTENT
	}
	/**
	 * Does not update a shown window; setLocation does.
	 */
	fun setGravity(gravity: Int, x: Int = 0, y: Int = 0) {
		params.gravity = gravity
		params.x = x
		params.y = y
	}
	fun setLocation(x: Int, y: Int) {
		setGravity(topLeft, x, y)
		updateWindow()
	}
	/**
	 * An editable page needs focus to get the keyboard, so true clears FLAG_NOT_FOCUSABLE.
	 */
	fun hasEditText(have: Boolean) = flag(FLAG_NOT_FOCUSABLE, !have)
	fun setImmersionStatusBar(over: Boolean) = flag(FLAG_LAYOUT_IN_SCREEN, over)
	fun setDragEnable(on: Boolean) { drag = on }
	fun setBorder(l: Int, t: Int, r: Int, b: Int) { border = Rect(l, t, r, b) }
	fun setSidePattern(type: Int) { side = type }
	fun setShowPattern(type: Int) { showPattern = type; applyVisibility() }

	fun createAndShow() {
		// The added flag keeps the root from being added twice, so calling this again just shows
		// it.
		if (!added) wm.addView(root, params)
		added = true
		show()
	}
	fun show() { hidden = false; applyVisibility() }
	fun hide() { hidden = true; applyVisibility() }
	fun isShow() = added && root.visibility == View.VISIBLE
	fun updateWindow() { if (added) wm.updateViewLayout(root, params) }
	/**
	 * The WebView and listeners are kept, so createAndShow can add the same window again.
	 */
	fun dismiss() {
		if (added) wm.removeView(root)
		added = false
	}

	fun getWebView() = webView
	fun loadUrl(url: String) = webView.loadUrl(url)
	fun setOnDataFromWebListener(listener: OnDataFromWebListener) { dataListener = listener }
	fun execJsMethod(type: Int, msg: String) {
		// JSONObject.quote turns the message into a quoted JavaScript string literal, escaping
		// quotes, backslashes and line breaks.
		main.post { webView.evaluateJavascript("onFloatWindowData($type, ${JSONObject.quote(msg)})", null) }
	}

	/**
	 * At density 2.0, 10 gives 20 and 21 back gives 10.5, which rounds to 11.
	 */
	fun convertHtmlPxToAndroidPx(px: Int) = Math.round(px * metrics.density)
	fun convertAndroidPxToHtmlPx(px: Int) = Math.round(px / metrics.density)

	/**
	 * A 1x1 window that takes neither focus nor touches; calls made while one exists are ignored.
	 */
	fun showOnePxWindow(color: Int) {
		if (onePx != null) return
		onePx = View(app).apply { setBackgroundColor(color) }
		wm.addView(onePx, overlay(1, FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCHABLE))
	}
	fun hideOnePxWindow() {
		onePx?.let { wm.removeView(it) }
		onePx = null
	}

	fun checkPermission() = Settings.canDrawOverlays(app)
	fun setOnPermisionResult(listener: OnPermisionResult) { permisionResult = listener }
	fun requestPermission(activity: Activity) {
		// If already granted, true is reported at once and no settings screen opens; with no
		// listener this returns Unit.
		if (checkPermission()) return permisionResult?.onPermisionResult(true) ?: Unit
		asking = activity
		activity.startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + app.packageName)))
	}
}
