// Example, not a test: it plays the uni-app runtime's part under Robolectric and asserts nothing.
// It opens the launcher page (which hands UTSAndroid its context and activity), checks the overlay
// permission and, when it is missing, asks for it and grants it in settings as a user would, starts
// floating playback with the options given as -D properties (url, sizePx, initialXPercent,
// initialYPercent, background, animation, autoPlay), prints what the callbacks and the promise give,
// and ends with destroyByJs. The stream is Robolectric's ShadowMediaPlayer with media info for the URL.
// The README gives the command; the default test run leaves it out.
package uts.sdk.modules.goliveUtsFloatWindow

import android.net.Uri
import android.os.Looper
import io.dcloud.uniapp.UniPageActivity
import io.dcloud.uts.UTSCallback
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.util.DataSource
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class FloatWindowExample {
    private fun describe(value: Any?) = if (value is FloatFailImpl) "${value.errCode} ${value.errMsg}" else value.toString()

    private fun printer(name: String) = object : UTSCallback() {
        override fun invoke(vararg args: Any?): Any? {
            println("$name: " + args.joinToString { describe(it) })
            return null
        }
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val url = System.getProperty("url", "https://live.test/stream.m3u8")
        Robolectric.buildActivity(UniPageActivity::class.java).setup()
        if (!checkFloatPermissionByJs()) {
            requestFloatPermissionByJs()
            val screen = shadowOf(app).nextStartedActivity
            println("permission screen: " + screen.action + " " + screen.dataString)
            ShadowSettings.setCanDrawOverlays(true)
        }
        println("checkFloatPermissionByJs: " + checkFloatPermissionByJs())
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)), ShadowMediaPlayer.MediaInfo(600000, 500))

        val options = StartOptionsJSONObject()
        options.url = url
        options.floatWindowConfig = FloatWindowConfig(
            sizePx = System.getProperty("sizePx")?.toDouble(),
            initialXPercent = System.getProperty("initialXPercent")?.toDouble(),
            initialYPercent = System.getProperty("initialYPercent")?.toDouble(),
            background = System.getProperty("background"),
            animation = System.getProperty("animation"),
        )
        options.playConfig = PlayConfig(autoPlay = System.getProperty("autoPlay")?.toBoolean())
        options.success = printer("success")
        options.fail = printer("fail")
        options.complete = printer("complete")
        val promise = runBlocking { startFloatPlayByJs(options) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        println("promise: " + (promise.getCompletionExceptionOrNull()?.let { "rejected " + describe(it) } ?: promise.getCompleted()))

        destroyByJs()
        shadowOf(Looper.getMainLooper()).idle()
        println("destroyByJs: bubble removed " + (_view == null))
    }
}
