/*
 * Drives the "GLOBAL_METHOD" channel: appearance, model paths, Dart log lines, ad attribution and
 * DataFinder start-up. The field gives each test its own DartSide and activity.
 */
package cn.bravedor.android.bravedor.flutter

import androidx.appcompat.app.AppCompatDelegate
import cn.bravedor.android.bravedor.example.DartSide
import cn.bravedor.android.bravedor.example.DartSide.Failure
import cn.bravedor.android.bravedor.example.DartSide.NotImplemented
import cn.bravedor.android.bravedor.example.DartSide.Success
import com.bytedance.applog.AppLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlobalChannelTest {
    private val dart = DartSide()

    private fun global(method: String, arguments: Any? = null) = dart.call("GLOBAL_METHOD", method, arguments)

    @Test
    fun setAppearanceSetsNightModeAndLogsInvalidModes() {
        // themeMode 0, 1 and 2 map to follow-system, light and dark.
        val modes = listOf(
            0 to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
            1 to AppCompatDelegate.MODE_NIGHT_NO,
            2 to AppCompatDelegate.MODE_NIGHT_YES,
        )
        // Each mode is checked right after its call, so the setting has taken effect by the time
        // the reply arrives.
        for ((themeMode, nightMode) in modes) {
            assertEquals(Success(true), global("setAppearance", mapOf("themeMode" to themeMode)))
            assertEquals(nightMode, AppCompatDelegate.getDefaultNightMode())
        }
        // An unknown mode still answers true, keeps dark from the loop's last step and logs its
        // arguments.
        assertEquals(Success(true), global("setAppearance", mapOf("themeMode" to 7)))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(dart.logs().contains("[NightMode] Receive invalid mode ==> {themeMode=7}"))
    }

    @Test
    fun getModelPathAnswersThePathOrAnError() {
        assertEquals(
            Success(mapOf("message" to "models/gtcrn_simple.onnx", "code" to 0)),
            global("getModelPath", mapOf("modelName" to "gtcrn_simple.onnx")),
        )
        // A non-string name and a non-map argument give errors with different messages; an unknown
        // method gives NotImplemented.
        assertEquals("asset name invalid", (global("getModelPath", mapOf("modelName" to 5)) as Failure).message)
        assertEquals("argument type invalid", (global("getModelPath", listOf("m")) as Failure).message)
        assertEquals(NotImplemented, global("getModelPaths"))
    }

    @Test
    fun flutterLogWritesTheLineAsItIs() {
        assertEquals(Success(true), global("flutterLog", mapOf("message" to "[Dart] page opened")))
        val lines = dart.logs().lines()
        assertTrue(lines.contains("[Dart] page opened"))
        // App lines carry date, time, zone offset and level letter, while the Dart message is
        // written bare.
        assertTrue(lines.any { it.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d [+-]\d{4} \[I] -+ App Startup -+""")) })
    }

    @Test
    fun adAttributionHasNoOaidWithoutTheCertificate() {
        // MdidSdkHelper.InitCert always refuses, so no OAID enters the map.
        assertEquals(Success(emptyMap<String, String>()), global("getAdAttributionInfo", emptyMap<String, Any>()))
    }

    @Test
    fun dataFinderStartsOnce() {
        assertEquals(Success(true), global("initializeDataFinder"))
        val config = AppLog.initConfig!!
        assertEquals("YOUR_FINDER_APP_ID" to "huawei", config.aid to config.channel)
        assertTrue(AppLog.isStarted)
        // A second call answers true again but keeps the first config object, so AppLog is not set
        // up twice.
        assertEquals(Success(true), global("initializeDataFinder"))
        assertSame(config, AppLog.initConfig)
    }
}
