// Plain stand-in for the UTS host runtime, not to be had here: only what the plug-in calls.
package io.dcloud.uts

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper

object UTSAndroid {
	/** Set by the host; here, by the start. */
	var hostActivity: Activity? = null
	var hostAppId = ""
	fun getUniActivity() = hostActivity
	fun getAppId() = hostAppId

	fun checkSystemPermissionGranted(activity: Activity, permissions: UTSArray<String>) =
		permissions.all { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

	fun requestSystemPermission(activity: Activity, permissions: UTSArray<String>,
			success: (Boolean, UTSArray<String>) -> Unit, fail: (Boolean, UTSArray<String>) -> Unit) {
		// Answers at once from the current grant state, not after the user replies to the dialog.
		activity.requestPermissions(permissions.toTypedArray(), 0)
		if (checkSystemPermissionGranted(activity, permissions)) success(true, permissions) else fail(false, permissions)
	}

	fun getDispatcher(name: String) = UTSTaskDispatcher()
}

class UTSTaskDispatcher {
	fun async(task: (Any?) -> Unit, param: Any?) {
		Handler(Looper.getMainLooper()).post { task(param) }
	}
}

open class UTSArray<E> : ArrayList<E>()

fun <E> _uA(vararg items: E) = UTSArray<E>().apply { addAll(items) }

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))
}

object UTSNumber {
	fun from(value: Int): Number = value
}

/** The host supplies invoke, which carries the values back to the page. */
abstract class UTSCallback {
	var fnJS: Any? = null
	abstract fun invoke(vararg args: Any?)
}
