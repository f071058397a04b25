/*
 * Wraps one WindowFloatManger that is built on the current uni activity and forwards calls to it,
 * so every method acts on the same floating window and its WebView. Numeric arguments arrive as
 * Number and are truncated to Int before being passed on. Permission helpers check or request a
 * named system permission through UTSAndroid, or open this package's overlay-permission settings
 * screen. Listener methods install manager callbacks that pass web data or permission results back
 * to the caller's function.
 */
package uts.sdk.modules.androidFloatwindow

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.WebView

import com.lzf.easyfloat.WindowFloatManger

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts._uA
import io.dcloud.uts.console
import io.dcloud.uts.UTSNumber

open class FloatWindow{
	/**
	 * Assigned once in the constructor; if getUniActivity returns null, the !! throws
	 * NullPointerException and no instance is created.
	 */
	lateinit var manger:WindowFloatManger;
	constructor(){
		manger = WindowFloatManger(UTSAndroid.getUniActivity()!!)
	}

	fun isHavePermision(pername :String):Boolean{
		// The single permission name is wrapped in a one-element UTSArray, because the check takes
		// a list of permissions.
		return UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!,
			_uA( pername
		));
	}

	/**
	 * Reports true at once if the permission is already granted and no request is made; otherwise
	 * the first lambda reports true and the second reports false, and both log the permission
	 * array.
	 */
	fun requestPermisons(pername :String,callback : (Boolean)->Unit){
		if(isHavePermision(pername)){
			callback.invoke(true) 
			return ;
		}
		UTSAndroid.requestSystemPermission(
			UTSAndroid.getUniActivity()!!, 
			_uA( pername
		), { z: Boolean, array: UTSArray<String> ->
				console.log(array)
				callback.invoke(true) 
		} , { z: Boolean, array: UTSArray<String> ->
				callback.invoke(false)
				console.log(array)
		});
	}

	fun goNotifationSetting(){
		// The "package:" URI narrows the overlay settings screen to this app's own package.
		val uri = Uri.parse("package:" + UTSAndroid.getUniActivity()!!.getPackageName())
		val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, uri)//注意这个是ACTION_MANAGE_OVERLAY_PERMISSION 不是 ACTION_MANAGE_APP_OVERLAY_PERMISSION
		UTSAndroid.getUniActivity()!!.startActivityForResult(intent, 0);
	}
	/**
	 * toInt truncates toward zero, so a width of 120.9 reaches the manager as 120.
	 */
	fun setFixedWidthHeight(fixed: Boolean, width: Number, height: Number) {
		 manger.setFixedWidthHeight( fixed,width.toInt(),height.toInt())
	  }
	fun checkPermission(): Boolean{
		return manger.checkPermission()
	}
	fun loadUrl(url : String){
		return manger.loadUrl(url ) 
	}
	fun getWebView():WebView{
		return manger.getWebView();
	}
	fun runInMainThread(callback: () -> Unit){
		// Queues the callback on the "main" dispatcher and returns without waiting for it to run.
		UTSAndroid.getDispatcher("main").async( { _ -> callback() }, null)
	}
	fun loadStaticHtmlFile(url: String){
		console.log("file:///android_asset/apps/"+UTSAndroid.getAppId()+"/www/"+url)
		manger.loadUrl("file:///android_asset/apps/"+UTSAndroid.getAppId()+"/www"+url ) 
	}
	fun setGravity(type: Number) {
		manger.setGravity( type.toInt()  ) 
	}
	fun setGravityMore(type: Number, ofx: Number, ofy: Number) {
		manger.setGravity( type.toInt() ,ofx.toInt() ,ofy .toInt())
	}
	fun setDragEnable(d: Boolean) {
		manger.setDragEnable( d)
	}
	fun setBorder(l: Number, t: Number, r: Number, b: Number)  {
		manger.setBorder( l.toInt(), t.toInt(), r.toInt(), b.toInt() );
	}
	fun createAndShow() {
		manger.createAndShow() ;
	}
	fun show() {
		manger.show() ;
	}
	fun hasEditText(have: Boolean) {
		manger.hasEditText( have);
	}
	fun setSidePattern(type: Number) {
		manger.setSidePattern(type.toInt() )
	}
	fun setShowPattern(type: Number) {
		manger.setShowPattern(type.toInt() )
	}
	fun dismiss() {
		manger.dismiss();
	}
	fun hide() {
		 manger.hide();
	}
	fun isShow():Boolean {
		return manger.isShow()
	}
	fun updateWindow() {
		manger.updateWindow()  ;
	}
	fun showOnePxWindow(show: Boolean) {
		// true shows the one-pixel window with argument 0, and false hides it.
		if(show) {
			manger.showOnePxWindow(0)
		}else{
			manger.hideOnePxWindow(  );
		}
	}
	fun sendDataToJs(type: Number, msg: String)  {
		manger.execJsMethod( type.toInt(), msg);
	}
	fun convertHtmlPxToAndroidPx(htmlPx: Number):Number {
		return manger.convertHtmlPxToAndroidPx(htmlPx.toInt());
	}
	fun convertAndroidPxToHtmlPx(androidPx: Number):Number{
		return  manger.convertAndroidPxToHtmlPx(androidPx.toInt())
	}
	fun setLocation(x: Number, y: Number)  {
		manger.setLocation(x.toInt(), y.toInt() );
	}
	fun setImmersionStatusBar(over: Boolean) {
		manger.setImmersionStatusBar( over )
	}
	fun onListenerWebData(callback: (Number, String)->Unit) {
		manger.setOnDataFromWebListener( object: WindowFloatManger.OnDataFromWebListener {
			// The Int type is wrapped as a UTSNumber so the callback receives the Number type used
			// elsewhere in this API.
			override fun onDataFromWeb(type: Int, data: String) {
				callback( UTSNumber.from(type) ,data )
			}
			})
	}
	fun requestPermision(callback: (Boolean)->Unit) {
		// The result listener is registered before the request starts, so a result delivered
		// during the request has a receiver.
		manger.setOnPermisionResult( object: WindowFloatManger.OnPermisionResult{
			override fun onPermisionResult(on: Boolean) {
				callback ( on )
			}
		})
		manger.requestPermission(UTSAndroid.getUniActivity()!!)
	}
	fun destoyWebView()  {
		 // Android WebView calls belong on the UI thread, so loading is stopped and the view
		 // destroyed inside a main-dispatcher task. The stop comes before the destroy.
		 this.runInMainThread(fun(){
			 getWebView().stopLoading();
			getWebView().destroy()
		 })
		 
	}

}
