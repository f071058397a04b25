/*
 * Exposes each FloatWindow operation under a ByJs name for script callers and passes the arguments
 * unchanged to the superclass. Methods that take a UTSCallback first make sure it has an fnJS
 * function that forwards to callback.invoke. They then cast fnJS to the Kotlin function type the
 * superclass expects. Because fnJS is set only when it is null, reusing a callback object keeps
 * its first wrapper.
 */
package uts.sdk.modules.androidFloatwindow

import android.webkit.WebView

import io.dcloud.uts.UTSCallback

class FloatWindowByJs : FloatWindow() {
	fun isHavePermisionByJs(pername: String): Boolean{
		return super.isHavePermision(pername)
	}
	fun requestPermisonsByJs(pername: String, callback: UTSCallback) {
		// A null fnJS gets a wrapper, so the superclass always receives a Kotlin (Boolean)->Unit
		// that sends the result back through invoke.
		if (callback.fnJS == null) {
			callback.fnJS = fun (z: Boolean){
		callback.invoke(z)//这个 invoke  是调用 js 回调传递的数据
			}
		}
		// The cast only succeeds if fnJS holds a function object, which is true once the wrapper
		// above has been assigned.
		super.requestPermisons(pername , callback.fnJS as ((Boolean)->Unit));

	}
	fun goNotifationSettingByJs() {
		super.goNotifationSetting()

	}
	fun setFixedWidthHeightByJs(fixed: Boolean, width: Number, height: Number) {
		super.setFixedWidthHeight(  fixed,width,height)
	}
	fun checkPermissionByJs(): Boolean{
       return super.checkPermission()
	}
	fun loadUrlByJs(url : String){
		return super.loadUrl(url ) 
	}
	fun getWebViewByJs():WebView{
		return super.getWebView();
	}
	/**
	 * The wrapper takes no arguments, so the script callback is invoked with none once the
	 * main-dispatcher task runs.
	 */
	fun runInMainThreadByJs(callback: UTSCallback){
		if (callback.fnJS == null) {
			callback.fnJS = fun(){
			callback.invoke()
			}
		}
		 // The superclass queues this on the main dispatcher, so invoke runs later, not during
		 // this call.
		 super.runInMainThread( callback.fnJS as (()->Unit) )
	}
	fun loadStaticHtmlFileByJs(url: String){
		super.loadStaticHtmlFile(url)
	}
	fun setGravityByJs(type: Number) {
		super.setGravity(type)
	}
	fun setGravityMoreByJs(type: Number, ofx: Number, ofy: Number) {
		super.setGravityMore(type,ofx,ofy)
	}
	fun setDragEnableByJs(d: Boolean) {
		super.setDragEnable(d )
	}
	fun setBorderByJs(l: Number, t: Number, r: Number, b: Number)  {
		super.setBorder(l,t,r,b)
	}
	fun createAndShowByJs() {
		super.createAndShow() ;
	}
	fun showByJs() {
		super.show() ;
	}
	fun hasEditTextByJs(have: Boolean) {
		super.hasEditText( have);
	}
	fun setSidePatternByJs(type: Number) {
		super.setSidePattern(type )
	}
	fun setShowPatternByJs(type: Number) {
		super.setShowPattern(type )
	}
	fun dismissByJs() {
		super.dismiss();
	}
	fun hideByJs() {
		super.hide();
	}
	fun isShowByJs():Boolean {
		return super.isShow()
	}
	fun updateWindowByJs() {
		super.updateWindow()  ;
	}
	fun showOnePxWindowByJs(show: Boolean) {
		super.showOnePxWindow( show )
	}
	fun sendDataToJsByJs(type: Number, msg: String)  {
		super.sendDataToJs( type, msg);
	}
	fun convertHtmlPxToAndroidPxByJs(htmlPx: Number):Number {
		return super.convertHtmlPxToAndroidPx(htmlPx);
	}
	fun convertAndroidPxToHtmlPxByJs(androidPx: Number):Number{
		return  super.convertAndroidPxToHtmlPx(androidPx)
	}
	fun setLocationByJs(x: Number, y: Number)  {
		super.setLocation(x,y);
	}
	fun setImmersionStatusBarByJs(over: Boolean) {
		super.setImmersionStatusBar( over )
	}
	fun onListenerWebDataByJs(callback: UTSCallback) {
		// The wrapper turns each (type, data) pair from the web listener into a two-argument
		// invoke for the script side.
		if (callback.fnJS == null) {
			callback.fnJS = fun (type: Number, data: String) {
			callback.invoke(type,data)
			}
		}
		// Each call installs a new listener on the manager.
		super.onListenerWebData(callback.fnJS as ((Number, String)->Unit))
	}
	fun requestPermisionByJs(callback: UTSCallback) {
		// The wrapper passes the overlay-permission result to the script callback as its only
		// argument.
		if (callback.fnJS == null) {
			callback.fnJS = fun (on: Boolean) {
			callback.invoke(on)
			}
		}
		// The superclass registers this function as the result listener and then starts the
		// permission request.
		super.requestPermision(callback.fnJS as ((Boolean)->Unit))
	}
	fun destoyWebViewByJs()  {
		 // The destroy runs later on the main dispatcher, so the WebView still exists when this
		 // call returns.
		 super.destoyWebView()
	}
}
