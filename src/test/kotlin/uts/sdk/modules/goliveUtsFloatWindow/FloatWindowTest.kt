/*
 * Drives the floating-player plug-in through its script-facing functions under Robolectric,
 * asserting on the module's shared globals (_view, _player, _playing, _wifiLock) and on what the
 * shadows recorded. Each test opens the page host first, so UTSAndroid has a context and an
 * activity, and registers zero-delay media info for the stream. The test then calls start, which
 * idles the main looper so that prepare, playback and the callbacks have run. After each test,
 * destroyByJs and another idle clear the module state for the next test. The tests also cover the
 * keep-alive services, the WeChat callback shells and the app's manifest resources.
 */
package uts.sdk.modules.goliveUtsFloatWindow

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import io.dcloud.uniapp.UniPageActivity
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatWindowTest {
    private val app = RuntimeEnvironment.getApplication()
    private val url = "https://live.test/stream.m3u8"
    /**
     * Built the same way the player's data source is built, so media info and exceptions
     * registered under this key reach the player and player.dataSource can be compared with it.
     */
    private val source = DataSource.toDataSource(app, Uri.parse(url))
    /**
     * Callback log in call order; record appends entries such as "success:true" or "fail:9011001".
     */
    private val events = mutableListOf<String>()

    @Before
    fun openPage() {
        // Creating the page hands UTSAndroid the application context and this activity; a start
        // with no page activity is expected to fail with 9011007.
        Robolectric.buildActivity(UniPageActivity::class.java).setup()
        // The MediaInfo arguments are a 60000 ms duration and a 0 ms preparation delay, so prepare
        // completes as soon as the looper idles. Tests that need the player to stay in PREPARING
        // register 1000 ms instead.
        ShadowMediaPlayer.addMediaInfo(source, MediaInfo(60000, 0))
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun stop() {
        // The player, bubble and services from one test are torn down here, so the next test's
        // start is not refused as a second start.
        destroyByJs()
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun record(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            // Only the first argument is logged. A FloatFailImpl is logged as its errCode alone,
            // so failures read as "fail:<code>".
            val arg = args[0]
            events += name + ":" + (if (arg is FloatFailImpl) arg.errCode else arg)
            return null
        }
    }

    private fun start(config: FloatWindowConfig? = null, autoPlay: Boolean? = null, url: String = this.url): Deferred<Boolean> {
        val options = StartOptionsJSONObject()
        options.url = url
        options.floatWindowConfig = config
        options.playConfig = PlayConfig(autoPlay = autoPlay)
        options.success = record("success")
        options.fail = record("fail")
        options.complete = record("complete")
        // startFloatPlayByJs suspends and returns a Deferred. The idle that follows runs the
        // posted prepare and playback work before the test asserts.
        val result = runBlocking { startFloatPlayByJs(options) }
        idle()
        return result
    }

    /**
     * Only for rejected results: on a resolved Deferred the completion exception is null and the
     * cast throws.
     */
    private fun failure(result: Deferred<Boolean>): FloatFailImpl = result.getCompletionExceptionOrNull() as FloatFailImpl

    private fun touch(action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // Down and event time are both now, and metaState is 0. The event goes straight to the
        // bubble, so no window hit-testing is involved.
        _view!!.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    private fun assertTornDown() {
        assertNull(_player)
        assertNull(_view)
        assertFalse(_playing)
        // Each call takes the next entry from the shadow's stopped-service queue, so every
        // teardown checked here needs its own stop of FloatPlayService.
        assertEquals(FloatPlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun permissionIsCheckedAndRequested() {
        ShadowSettings.setCanDrawOverlays(false)
        assertFalse(checkFloatPermissionByJs())
        requestFloatPermissionByJs()
        val intent = shadowOf(app).nextStartedActivity
        // The permission request opens the overlay settings screen for this app's own package URI.
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.action)
        assertEquals("package:tv.jalsazo.lemon", intent.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        assertTrue(checkFloatPermissionByJs())
    }

    @Test
    fun permissionRequestFallsBackToAppDetails() {
        // With checkActivities on, only intents that resolve can start. Only the app-details
        // intent is registered, so the overlay screen cannot open and the request falls back to
        // app details.
        shadowOf(app).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:tv.jalsazo.lemon"))
        val resolve = ResolveInfo()
        resolve.activityInfo = ActivityInfo()
        resolve.activityInfo.packageName = "com.android.settings"
        resolve.activityInfo.name = "AppDetails"
        shadowOf(app.packageManager).addResolveInfoForIntent(details, resolve)
        requestFloatPermissionByJs()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun startShowsBubbleAndPlays() {
        val result = start(FloatWindowConfig(sizePx = 80, initialXPercent = 0.5, initialYPercent = 0.25, background = "#FF112233", animation = "wave"))
        assertEquals(listOf("success:true", "complete:true"), events)
        assertTrue(result.getCompleted())
        assertTrue(_view!!.isAttachedToWindow)
        val lp = _view!!.layoutParams as WindowManager.LayoutParams
        assertEquals(80, lp.width)
        val dm = app.resources.displayMetrics
        // The bubble is centred on the percent point, so half the 80 px size is subtracted. A
        // 320-pixel-wide screen gives 320 × 0.5 − 40 = 120.
        assertEquals((dm.widthPixels * 0.5 - 40).toInt(), lp.x)
        assertEquals((dm.heightPixels * 0.25 - 40).toInt(), lp.y)
        // The background string is read as #AARRGGBB.
        assertEquals(0xFF112233.toInt(), (_view!!.background as GradientDrawable).color!!.defaultColor)
        // The "wave" animation shows a row of four children.
        assertEquals(4, (_view!!.getChildAt(0) as LinearLayout).childCount)
        assertEquals(FloatPlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(_wifiLock!!.isHeld)
        assertEquals(State.STARTED, shadowOf(_player).state)
    }

    @Test
    fun bubbleDrawsEachAnimation() {
        start(FloatWindowConfig(animation = "note", background = "not a colour"))
        assertEquals("\ud83c\udfb5", (_view!!.getChildAt(0) as TextView).text.toString())
        // A background that cannot be parsed falls back to this colour, not to an error.
        assertEquals(0xB4000000.toInt(), (_view!!.background as GradientDrawable).color!!.defaultColor)
        destroyByJs()
        idle()
        start()
        assertEquals("\u25b6", (_view!!.getChildAt(0) as TextView).text.toString())
        // With no config, the bubble shows the default glyph and is 60 px wide.
        assertEquals(60, _view!!.layoutParams.width)
    }

    @Test
    fun startFailsInOrder() {
        ShadowSettings.setCanDrawOverlays(false)
        UTSAndroid.setHost(app, null)
        // No permission and no page activity, yet the bad URL is reported first, so the URL is
        // checked before either.
        val badUrl = start(url = "rtmp://live.test/stream")
        assertEquals(listOf("fail:9011001", "complete:9011001"), events)
        assertEquals("golive-uts-float-window", failure(badUrl).errSubject)
        assertEquals("invalid hls url", failure(badUrl).errMsg)
        // With a valid URL, permission is checked next.
        assertEquals("overlay permission denied", failure(start()).errMsg)
        ShadowSettings.setCanDrawOverlays(true)
        // With permission but no page activity, start fails with 9011007 and no bubble is added.
        assertEquals(9011007, failure(start()).errCode)
        assertNull(_view)
    }

    @Test
    fun secondStartIsRefusedWhilePreparingOrPausedStreamIsPrepared() {
        ShadowMediaPlayer.addMediaInfo(source, MediaInfo(60000, 1000))
        // With a 1000 ms preparation delay, the player is still in PREPARING when the next start
        // arrives.
        start(autoPlay = false)
        val bubble = _view
        assertEquals(9011004, failure(start()).errCode)
        // The refused start leaves the existing bubble in place.
        assertSame(bubble, _view)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // One second completes prepare, but autoPlay false leaves the player in PREPARED, not
        // STARTED. A new start is still refused.
        assertEquals(State.PREPARED, shadowOf(_player).state)
        events.clear()
        assertEquals(9011004, failure(start()).errCode)
        assertEquals(listOf("fail:9011004", "complete:9011004"), events)
    }

    @Test
    fun startFailsWhenPlayerCannotOpenStream() {
        // setDataSource or prepare throws for this source, and start rejects with the same 9011007
        // as a missing page.
        ShadowMediaPlayer.addException(source, IOException("unreachable"))
        assertEquals(9011007, failure(start()).errCode)
        assertFalse(_playing)
    }

    @Test
    fun keepAliveServiceShowsNotification() {
        val controller = Robolectric.buildService(FloatPlayService::class.java).create()
        // The intent is null and the start id is 1; the service asks to be restarted and goes
        // foreground with its notification.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1))
        val notification = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("float_play_channel", notification.channelId)
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(UniPageActivity::class.java.name, open.component!!.className)
        controller.destroy()
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
    }

    @Test
    fun destroyTearsDownAndAllowsNewStart() {
        start()
        val player = shadowOf(_player)
        val lock = _wifiLock!!
        val bubble = _view!!
        destroyByJs()
        idle()
        assertFalse(bubble.isAttachedToWindow)
        assertEquals(State.END, player.state)
        assertFalse(lock.isHeld)
        assertTornDown()
        events.clear()
        start()
        assertEquals(listOf("success:true", "complete:true"), events)
    }

    @Test
    fun dragMovesBubbleAndSmallMoveStillTaps() {
        start()
        val lp = _view!!.layoutParams as WindowManager.LayoutParams
        val x = lp.x
        val y = lp.y
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_MOVE, 130f, 150f)
        touch(MotionEvent.ACTION_UP, 130f, 150f)
        // The bubble moves by the full drag delta: (130 − 100, 150 − 100) = (+30, +50). A move
        // this long is not treated as a tap, so playback continues.
        assertEquals(x + 30, lp.x)
        assertEquals(y + 50, lp.y)
        assertTrue(_playing)
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        // A 10 px move in each axis is still treated as a tap, and the tap stops playback.
        touch(MotionEvent.ACTION_MOVE, 110f, 90f)
        touch(MotionEvent.ACTION_UP, 110f, 90f)
        idle()
        assertFalse(_playing)
    }

    @Test
    fun tapStopsPlaybackAndOpensApp() {
        start()
        touch(MotionEvent.ACTION_DOWN, 100f, 100f)
        touch(MotionEvent.ACTION_UP, 100f, 100f)
        val open = shadowOf(app).nextStartedActivity
        assertEquals(UniPageActivity::class.java.name, open.component!!.className)
        // Tapping the bubble brings the existing page to the front instead of starting a new one,
        // and then tears everything down.
        assertTrue(open.flags and Intent.FLAG_ACTIVITY_REORDER_TO_FRONT != 0)
        idle()
        assertTornDown()
    }

    @Test
    fun playerErrorAndStreamEndReprepareSameUrl() {
        start()
        val player = shadowOf(_player)
        // After an error, the player is prepared again right away; idle completes the prepare and
        // playback starts again.
        player.invokeErrorListener(1, -1004)
        assertEquals(State.PREPARING, player.state)
        idle()
        assertEquals(State.STARTED, player.state)
        // End of stream is handled like an error: the same URL is prepared again.
        player.invokeCompletionListener()
        assertEquals(State.PREPARING, player.state)
        assertEquals(source, player.dataSource)
        idle()
        assertEquals(State.STARTED, player.state)
    }

    @Test
    fun failedRetryReportsAndTearsDown() {
        ShadowMediaPlayer.addMediaInfo(source, MediaInfo(60000, 1000))
        val result = start()
        val player = shadowOf(_player)
        // The 1000 ms delay keeps each retry in PREPARING. Three errors are retried without any
        // callback, and the fourth exhausts the retries and reports 9011005.
        repeat(3) { player.invokeErrorListener(1, -1004) }
        assertEquals(State.PREPARING, player.state)
        assertTrue(events.isEmpty())
        player.invokeErrorListener(1, -1004)
        assertEquals(listOf("fail:9011005", "complete:9011005"), events)
        assertEquals(9011005, failure(result).errCode)
        // The promise was still pending during the retries, so the fourth error rejects it with
        // 9011005.
        idle()
        assertTornDown()
        start()
        events.clear()
        // This time the retry's own prepare throws, so the first error reports 9011005 at once
        // without using up the retries.
        ShadowMediaPlayer.addException(source, IOException("gone"))
        shadowOf(_player).invokeErrorListener(1, -1004)
        assertEquals(listOf("fail:9011005", "complete:9011005"), events)
        idle()
        assertTornDown()
    }

    @Test
    fun scriptServiceDelegatesToService() {
        val service = Robolectric.buildService(FloatPlayServiceByJs::class.java).get()
        service.onCreateByJs()
        assertEquals(Service.START_STICKY, service.onStartCommandByJs(null, 0, 1))
        // The script-side service delegates to the same foreground setup, with notification id
        // 1001.
        assertEquals(1001, shadowOf(service).lastForegroundNotificationId)
        assertNull(service.onBindByJs(Intent()))
        assertEquals("float_play_channel", service.createNotificationByJs().channelId)
        service.onDestroyByJs()
        assertTrue(shadowOf(service).isForegroundStopped)
    }

    @Test
    fun weChatCallbacksOpenAndFinish() {
        val pm = app.packageManager
        for (name in listOf("WXEntryActivity", "WXPayEntryActivity")) {
            val info = pm.getActivityInfo(ComponentName(app, "tv.jalsazo.lemon.wxapi.$name"), 0)
            // Both callback activities must keep the translucent theme, because each closes as
            // soon as it is created.
            assertEquals(tv.jalsazo.lemon.R.style.DCloudTranslucentTheme, info.theme)
        }
        assertTrue(Robolectric.buildActivity(tv.jalsazo.lemon.wxapi.WXEntryActivity::class.java).setup().get().isFinishing)
        val pay = Robolectric.buildActivity(tv.jalsazo.lemon.wxapi.WXPayEntryActivity::class.java).setup().get()
        assertTrue(pay.isFinishing)
        // The pay callback closes and answers RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(pay).resultCode)
    }

    @Test
    fun appShellCarriesItsResources() {
        val info = app.packageManager.getApplicationInfo(app.packageName, 0)
        assertEquals(app.getString(tv.jalsazo.lemon.R.string.app_name), info.loadLabel(app.packageManager).toString())
        assertEquals(tv.jalsazo.lemon.R.drawable.icon, info.icon)
        assertEquals(tv.jalsazo.lemon.R.style.DCloudActivityTheme, info.theme)
        // Throws NameNotFoundException unless FloatPlayService is declared in the manifest; that
        // throw is what this line checks.
        app.packageManager.getServiceInfo(ComponentName(app, FloatPlayService::class.java), 0)
        assertEquals("icon", app.resources.getResourceEntryName(tv.jalsazo.lemon.R.drawable.icon))
        assertEquals(tv.jalsazo.lemon.BuildConfig.VERSION_NAME, app.packageManager.getPackageInfo(app.packageName, 0).versionName)
    }
}
