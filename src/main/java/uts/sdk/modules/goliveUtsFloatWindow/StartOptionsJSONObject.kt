package uts.sdk.modules.goliveUtsFloatWindow

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Options for Start
 */
open class StartOptionsJSONObject : UTSJSONObject() {
	/**
	 * 播放地址
	 */
	lateinit var url: String
	
	/**
	 * 悬浮窗配置
	 */
	var floatWindowConfig: FloatWindowConfig? = null
	
	/**
	 * 播放器配置
	 */
	var playConfig: PlayConfig? = null
	
	/**
	 * 成功回调
	 */
	var success: UTSCallback? = null 
	
	/**
	 * 失败回调
	 */
	var fail: UTSCallback? = null 
	
	/**
	 * 完成回调
	 */
	var complete: UTSCallback? = null 
}
