/*
 * Plays an http(s) stream with one MediaPlayer while a small round, draggable overlay window
 * floats above other apps, and tapping that window tears everything down and relaunches the app.
 * startFloatPlay runs its checks, then on the UI thread builds the window params and view, adds
 * the window, starts a service looked up by class name, takes a Wi-Fi lock, prepares the player
 * asynchronously and moves the task to the background. The top-level vars hold the one running
 * session, and destroy posts a main-thread cleanup that resets all of them. The ByJs functions
 * adapt the same entry points for the JS side.
 */
package uts.sdk.modules.goliveUtsFloatWindow

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

val UniErrorSubject: String = "golive-uts-float-window"

/**
 * Maps each numeric code given to FloatFailImpl in this file to its message text.
 */
val FloatErrors: Map<Number, String> = Map(_uA(
    _uA(9011001, "invalid hls url"),
    _uA(9011002, "platform not supported"),
    _uA(9011003, "overlay permission denied"),
    _uA(9011004, "playback already started"),
    _uA(9011005, "playback start failed"),
    _uA(9011006, "background permission denied"),
    _uA(9011007, "internal error"),
    _uA(9011999, "unknown error")
))

/**
 * Session state shared by startFloatPlay, the touch and click listeners and destroy. Only one
 * session exists at a time, and destroy nulls each of these.
 */
var _player: MediaPlayer? = null
var _wm: WindowManager? = null
var _view: FrameLayout? = null
var _wifiLock: WifiManager.WifiLock? = null
/**
 * Becomes true only on the first successful prepare and goes back to false in destroy.
 */
var _playing: Boolean = false

fun isValidUrl(u: String): Boolean {
    return u.startsWith("http://") || u.startsWith("https://")
}

/**
 * The !! throws if UTSAndroid has no application context yet.
 */
fun getCtx(): Context {
    return UTSAndroid.getAppContext()!!
}

fun ensureOverlayPermission(ctx: Context): Boolean {
    return Settings.canDrawOverlays(ctx)
}

/**
 * Places the window so the configured percentages mark its centre. For example, with size 60, a
 * screen 1080 wide and initialXPercent 0.5, x = 540 - 30 = 510. The 0.0 defaults give -30, a
 * window partly off-screen, which FLAG_LAYOUT_NO_LIMITS allows.
 */
fun buildLayoutParams(options: StartOptions): WindowManager.LayoutParams {
    val ctx = getCtx()
    val config = options.floatWindowConfig
    val size = (config?.sizePx ?: 60).toInt()
    // From Android O, overlays must use TYPE_APPLICATION_OVERLAY; older versions use TYPE_PHONE.
    val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY else WindowManager.LayoutParams.TYPE_PHONE
    // NOT_FOCUSABLE keeps key input with the app behind the window. NOT_TOUCH_MODAL sends touches
    // outside the window to whatever lies below it.
    val lp = WindowManager.LayoutParams(size, size, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, PixelFormat.TRANSLUCENT)
    lp.gravity = Gravity.TOP or Gravity.START
    val dm = ctx.getResources().getDisplayMetrics()
    val sw: Number = dm.widthPixels
    val sh: Number = dm.heightPixels
    val initialXPercent: Number = config?.initialXPercent ?: 0.0
    val initialYPercent: Number = config?.initialYPercent ?: 0.0
    lp.x = ((sw * initialXPercent) - (size / 2)).toInt()
    lp.y = ((sh * initialYPercent) - (size / 2)).toInt()
    return lp
}

/**
 * The returned view carries no LayoutParams of its own. Its touch listener reads them from the
 * view's tag, so the caller must set the tag before the first touch.
 */
fun createFloatView(options: StartOptions): FrameLayout {
    val ctx = getCtx()
    val config = options.floatWindowConfig
    // Uses the same default of 60 as buildLayoutParams, so the circle fills the window.
    val size = (config?.sizePx ?: 60).toInt()
    val animation = config?.animation ?: "none"

    val root = FrameLayout(ctx)
    val bg = GradientDrawable()
    bg.shape = GradientDrawable.OVAL
    val bgColor = config?.background ?: "#B3000000"
    // Color.parseColor throws on a malformed string, and then a fixed translucent black is used
    // instead.
    try { bg.setColor(Color.parseColor(bgColor)) } catch (e: Throwable) { bg.setColor(Color.argb(180, 0, 0, 0)) }
    root.background = bg
    
    // "wave" draws animated bars, "note" draws a spinning glyph, and any other value, including
    // the default "none", draws a static glyph.
    if (animation == "wave") {
        // Create a container for bars to hold them horizontally
        val container = LinearLayout(ctx)
        container.orientation = LinearLayout.HORIZONTAL
        container.gravity = Gravity.CENTER
        
        val barCount = 4
        // With size 60, each bar is 8 px wide and 30 px tall. The 2 px side margins make the row 4
        // × 12 = 48 px wide, centred in the circle.
        val barWidth = size / 7
        val barMaxHeight = (size * 0.5).toInt()
        
        for (i in 0 until barCount) {
            val bar = View(ctx)
            val params = LinearLayout.LayoutParams(barWidth, barMaxHeight)
            params.setMargins(2, 0, 2, 0)
            bar.layoutParams = params
            val barBg = GradientDrawable()
            barBg.cornerRadius = 10f
            barBg.setColor(Color.WHITE)
            bar.background = barBg
            
            container.addView(bar)
            
            // Each bar gets 400 ms plus a random extra of up to 300 ms, so the bars drift out of
            // step instead of pulsing together.
            val duration = (400 + Math.random() * 300).toLong()
            val animator = ObjectAnimator.ofFloat(bar, "scaleY", 0.4f, 1.0f)
            animator.duration = duration
            animator.repeatCount = ValueAnimator.INFINITE
            // REVERSE with INFINITE repeats makes each bar shrink back to 0.4 after reaching full
            // height, and it never stops on its own.
            animator.repeatMode = ValueAnimator.REVERSE
            animator.start()
        }
        
        val containerParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        root.addView(container, containerParams)
    } else if (animation == "note") {
        val tv = TextView(ctx)
        tv.setText("\ud83c\udfb5")
        // The text size is in raw pixels at 60% of the window size, for example 36 px for a 60 px
        // window.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (size * 0.6).toFloat())
        tv.setGravity(Gravity.CENTER)
        tv.setTextColor(Color.WHITE)
        tv.setIncludeFontPadding(false)
        val txtParams = FrameLayout.LayoutParams(
            size,
            size
        )
        root.addView(tv, txtParams)
        
        // One full turn every 4000 ms, and the linear interpolator keeps the speed even across
        // repeats.
        val animator = ObjectAnimator.ofFloat(tv, "rotation", 0f, 360f)
        animator.duration = 4000
        animator.repeatCount = ValueAnimator.INFINITE
        animator.interpolator = LinearInterpolator()
        animator.start()
    } else {
        val tv = TextView(ctx)
        tv.setText("\u25b6")
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, (size * 0.5).toFloat())
        tv.setGravity(Gravity.CENTER)
        tv.setTextColor(Color.WHITE)
        tv.setIncludeFontPadding(false)
        val txtParams = FrameLayout.LayoutParams(
            size,
            size
        )
        root.addView(tv, txtParams)
    }
    // Captured by the listener closure, so each view keeps its own gesture state between events.
    var downX: Number = 0.0
    var downY: Number = 0.0
    var startX: Number = 0
    var startY: Number = 0
    var isClick = false
    
    root.setOnTouchListener(View.OnTouchListener { view, event ->
        val lp = view.getTag() as WindowManager.LayoutParams
        if (event.action == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX()
            downY = event.getRawY()
            startX = lp.x
            startY = lp.y
            // Returning true on DOWN is required for the view to keep getting MOVE and UP for this
            // gesture.
            isClick = true
            true
        } else if (event.action == MotionEvent.ACTION_MOVE) {
            val offsetX = event.getRawX() - downX
            val offsetY = event.getRawY() - downY
            // Once the finger moves more than 10 px on either axis, the gesture stops counting as
            // a tap, even if it returns to the start point.
            if (Math.abs(offsetX) > 10 || Math.abs(offsetY) > 10) {
                isClick = false
            }
            // The window follows the finger from where it started. For example, x 510 and a 25 px
            // drag gives 535.
            lp.x = Math.round(startX + offsetX).toInt()
            lp.y = Math.round(startY + offsetY).toInt()
            _wm?.updateViewLayout(view, lp)
            true
        } else if (event.action == MotionEvent.ACTION_UP) {
            if (isClick) {
                // The touch listener consumes every event, so the tap is sent on by hand to fire
                // the click listener below.
                view.performClick()
            }
            true
        } else {
            false
        }
    })
    
    root.setOnClickListener(View.OnClickListener {
        // destroy only posts its cleanup, so the launch intent below is sent before the window is
        // actually removed.
        destroy()
        val appCtx = getCtx()
        val pm = appCtx.getPackageManager()
        val launchIntent = pm.getLaunchIntentForPackage(appCtx.getPackageName())
        if (launchIntent != null) {
            // NEW_TASK is needed because the start comes from the application context.
            // REORDER_TO_FRONT brings an existing instance of the activity forward.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            appCtx.startActivity(launchIntent)
        }
    })
    
    return root
}

/**
 * Checks run in a fixed order: URL, busy state, overlay permission, then activity. Each failure
 * calls fail, then complete, then rejects, and nothing has been created yet at that point. The
 * promise settles only later from player callbacks, or on a setup exception.
 */
val startFloatPlay = fun(options: StartOptions): UTSPromise<Boolean> {
    return UTSPromise<Boolean>(fun(resolve, reject) {
        val url = options.url
        if (isValidUrl(url) == false) {
            val err = FloatFailImpl(9011001)
            if (options.fail != null) {
                options.fail?.invoke(err)
            }
            if (options.complete != null) {
                options.complete?.invoke(err)
            }
            reject(err)
            return
        }
        // _playing only becomes true once the player is prepared; _view is set as soon as a start
        // builds its window, so a start still preparing is refused too.
        if (_playing != false || _view != null) {
            val err = FloatFailImpl(9011004)
            if (options.fail != null) {
                options.fail?.invoke(err)
            }
            if (options.complete != null) {
                options.complete?.invoke(err)
            }
            reject(err)
            return
        }
        console.log("startFloatPlay: Requesting Overlay Permission Check")
        val ctx = getCtx()
        // Only checks the permission. The caller asks for it through requestFloatPermission and
        // calls start again.
        if (!ensureOverlayPermission(ctx)) {
            console.log("startFloatPlay: Overlay Permission Missing")
            val err = FloatFailImpl(9011003)
            if (options.fail != null) {
                options.fail?.invoke(err)
            }
            if (options.complete != null) {
                options.complete?.invoke(err)
            }
            reject(err)
            return
        }
        
        // The activity is needed both to run the setup on its UI thread and to move its task to
        // the background afterwards.
        val activity = UTSAndroid.getUniActivity()
        if (activity == null) {
             console.log("startFloatPlay: Activity is null")
             val err = FloatFailImpl(9011007)
             if (options.fail != null) {
                options.fail?.invoke(err)
            }
            if (options.complete != null) {
                options.complete?.invoke(err)
            }
            reject(err)
            return
        }
        
        console.log("startFloatPlay: Running on UI Thread")
        activity.runOnUiThread(fun() {
            try {
                console.log("startFloatPlay: Initializing WindowManager")
                _wm = ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val lp = buildLayoutParams(options)
                _view = createFloatView(options)
                // The tag is set before addView so that the drag handler finds the params on the
                // first touch.
                _view!!.setTag(lp)
                console.log("startFloatPlay: Adding View to WindowManager")
                _wm!!.addView(_view, lp)
                
                try {
                    // The service class is resolved by name. If that fails, the error is only
                    // logged and playback setup goes on.
                    val serviceIntent = Intent(ctx, Class.forName("uts.sdk.modules.goliveUtsFloatWindow.FloatPlayService"))
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        ctx.startForegroundService(serviceIntent)
                    } else {
                        ctx.startService(serviceIntent)
                    }
                } catch (e: Throwable) { console.error("Failed to start service: " + e) }

                try {
                    val wifiManager = ctx.getSystemService(Context.WIFI_SERVICE) as WifiManager
                    // FULL_HIGH_PERF mode keeps Wi-Fi at full performance while streaming. Failure
                    // to get the lock is only logged.
                    _wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "FloatPlayWifiLock")
                    _wifiLock?.acquire()
                } catch (e: Throwable) { console.error("Failed to acquire WifiLock: " + e) }

                // Defaults to true. When false, the stream is prepared but never started here.
                val autoPlay = options.playConfig?.autoPlay ?: true
                // Failed prepares in a row; a prepared stream sets it back to 0.
                var failedPrepares = 0
                
                _player = MediaPlayer()
                val attr = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
                _player!!.setAudioAttributes(attr)

                // Keep Alive / WakeLock
                _player!!.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK)
                
                // Android 6.0+ Keep Alive Checks
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                     // Only logs whether the app is exempt from battery optimizations. It asks for
                     // nothing and changes nothing.
                     try {
                        val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
                        val isIgnoring = pm.isIgnoringBatteryOptimizations(ctx.getPackageName())
                        if (!isIgnoring) {
                            console.log("App is NOT ignoring battery optimizations")
                        }
                    } catch (e: Throwable) { console.error("Battery optimization check failed: " + e) }
                }

                console.log("startFloatPlay: Setting DataSource: " + url)
                // Sets the source before the listeners, but nothing loads until prepareAsync
                // further down.
                _player!!.setDataSource(ctx, Uri.parse(url))
                
                // Listeners
                _player!!.setOnPreparedListener(MediaPlayer.OnPreparedListener { mp: MediaPlayer ->
                    console.log("startFloatPlay: Player Prepared")
                    if (autoPlay) {
                        mp.start()
                    }
                    // Resetting the counter means errors separated by a good prepare each get
                    // their own three retries.
                    failedPrepares = 0
                    // Set even when autoPlay is false, so a prepared but paused stream still
                    // blocks a second start. Only the first prepare reports success; a re-prepare
                    // after a drop does not.
                    val firstPrepare = _playing == false
                    _playing = true
                    if (firstPrepare && options.success != null) {
                        options.success?.invoke(true)
                    }
                    if (firstPrepare && options.complete != null) {
                        options.complete?.invoke(true)
                    }
                    // Runs on every prepare, re-prepares included, but the first call is the one
                    // that resolves the promise.
                    resolve(true)
                })
                
                // Returning true marks the error as handled, so the completion listener is not
                // called afterwards. The retry reloads the same URL, at most three times in a row;
                // the fourth error in a row is reported like a failed retry.
                _player!!.setOnErrorListener(MediaPlayer.OnErrorListener { mp: MediaPlayer, what: Int, extra: Int ->
                    console.log("startFloatPlay: Player Error what=" + what.toString(10) + " extra=" + extra.toString(10))
                    // Retry logic
                    try {
                        failedPrepares += 1
                        if (failedPrepares > 3) throw Exception("stream failed " + failedPrepares + " times in a row")
                        // reset returns the player to its idle state, which setDataSource requires
                        // before the same URL can be loaded again.
                        mp.reset()
                        mp.setDataSource(ctx, Uri.parse(url))
                        mp.prepareAsync()
                    } catch (e: Throwable) {
                        console.error("Retry failed: " + e)
                        val err = FloatFailImpl(9011005)
                        if (options.fail != null) options.fail?.invoke(err)
                        if (options.complete != null) options.complete?.invoke(err)
                         // Teardown runs before the reject, so the session state clears even if a
                         // later callback throws.
                         destroy()
                        reject(err)
                    }
                    true
                })

                // When the stream ends, the same URL is reloaded. This path does not count toward
                // failedPrepares, and a failed reload only tears down, without calling fail or
                // complete.
                _player!!.setOnCompletionListener(MediaPlayer.OnCompletionListener { mp: MediaPlayer ->
                    console.log("startFloatPlay: Player Completion - Restarting")
                    try {
                        mp.reset()
                        mp.setDataSource(ctx, Uri.parse(url))
                        mp.prepareAsync()
                    } catch (e: Throwable) { destroy() }
                })
                
                console.log("startFloatPlay: Preparing Async")
                _player!!.prepareAsync()
                // Sends the whole task to the background right after the load starts, without
                // waiting for prepare.
                activity.moveTaskToBack(true)
            } catch (e: Throwable) {
                // Catches any synchronous setup failure, such as addView or setDataSource
                // throwing. _view may already be set, so destroy is needed here or later starts
                // would be refused with 9011004.
                console.error("startFloatPlay: Exception caught: " + e)
                 val err = FloatFailImpl(9011007)
                 console.error(e)
                if (options.fail != null) options.fail?.invoke(err)
                if (options.complete != null) options.complete?.invoke(err)
                destroy()
                reject(err)
            }
        })
    })
}

/**
 * Can be called from any thread because the work is posted to the main looper. Until that post
 * runs, the old state remains, so a start made right after this call is still refused as busy.
 */
val destroy = fun() {
    console.log("destroyFloatPlay: Destroying Float Play")
    val handler = Handler(Looper.getMainLooper())
    handler.post(fun() {
        try {
            if (_player != null) {
                // Each release step has its own try, so one failure does not skip the steps after
                // it.
                try { _player?.stop() } catch (e: Throwable) { }
                try { _player?.release() } catch (e: Throwable) { }
            }
            _player = null
            if (_wifiLock != null) {
                try { _wifiLock?.release() } catch (e: Throwable) { }
                _wifiLock = null
            }
            if (_view != null && _wm != null) {
                // removeViewImmediate detaches the window synchronously, before the references
                // below are cleared.
                try { _wm?.removeViewImmediate(_view) } catch (e: Throwable) { }
            }
            _view = null
            _wm = null
            // Clearing _playing together with _view is what lets the next startFloatPlay pass its
            // busy check.
            _playing = false
            
            val ctx = getCtx()
            try {
                val intent = Intent(ctx, Class.forName("uts.sdk.modules.goliveUtsFloatWindow.FloatPlayService"))
                ctx.stopService(intent)
            } catch (e: Throwable) {
                console.error("Failed to stop service: " + e)
            }
        } catch (e: Throwable) { }
    })
}

val checkFloatPermission = fun(): Boolean {
    return ensureOverlayPermission(getCtx())
}

/**
 * Opens this package's overlay-permission screen. If that cannot start, it opens the app-details
 * screen instead, and a second failure is ignored. No result is returned, so callers check again
 * with checkFloatPermission.
 */
val requestFloatPermission = fun() {
    val ctx = getCtx()
    try {
        val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
        intent.setData(Uri.parse("package:" + ctx.getPackageName()))
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    } catch (e: Throwable) {
        try {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.setData(Uri.parse("package:" + ctx.getPackageName()))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        } catch (e2: Throwable) { }
    }
}

/**
 * Rebuilds the JS options as StartOptions, with closures that forward a result only when the JS
 * side supplied that callback, and returns the promise as a Deferred.
 */
suspend fun startFloatPlayByJs(options: StartOptionsJSONObject): Deferred<Boolean> {
    return startFloatPlay(StartOptions(
        options.url,
        options.floatWindowConfig,
        options.playConfig,
        { info: Boolean ->
            if (options.success != null) {
                options.success?.invoke(info)
            }
        },
        { err: FloatFail ->
            if (options.fail != null) {
                options.fail?.invoke(err)
            }
        },
        { result: Any ->
            if (options.complete != null) {
                options.complete?.invoke(result)
            }
        }
    )).toDeferred()
}

/**
 * Plain pass-through wrappers, like the two below, that expose the top-level functions to JS under
 * fixed function names.
 */
fun destroyByJs() {
    destroy()
}

fun checkFloatPermissionByJs(): Boolean {
    return checkFloatPermission()
}

fun requestFloatPermissionByJs() {
    requestFloatPermission()
}
