/*
 * Checks start-up: the parsed bootstrap config, the cached engine's entrypoint arguments, two
 * channel calls and the start-up log lines. It also checks that log dates keep the calendar year
 * in late December, and that MainActivity runs on the cached engine.
 */
package cn.bravedor.android.bravedor

import cn.bravedor.android.bravedor.common.appconfig.AppBootstrapConfig
import cn.bravedor.android.bravedor.common.appconfig.AppChannel
import cn.bravedor.android.bravedor.common.appconfig.AppEnvironment
import cn.bravedor.android.bravedor.common.appconfig.AppRegion
import cn.bravedor.android.bravedor.example.DartSide
import cn.bravedor.android.bravedor.example.DartSide.Success
import cn.bravedor.android.bravedor.logUtil.GooseLogFlattener
import com.elvishew.xlog.LogLevel
import io.flutter.embedding.engine.FlutterEngineCache
import java.util.GregorianCalendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun appStartsWithConfigEngineAndChannels() {
        val dart = DartSide()
        assertEquals(AppBootstrapConfig(AppEnvironment.PROD, AppRegion.CN, AppChannel.HUAWEI), App.appConfig)
        assertEquals(
            listOf("""{"environment":"PROD","region":"CN","channel":"HUAWEI"}"""),
            FlutterEngineCache.getInstance().get("BraveDorFlutter")!!.dartExecutor.entrypointArgs,
        )
        assertEquals(
            Success(mapOf("message" to "models/m.onnx", "code" to 0)),
            dart.call("GLOBAL_METHOD", "getModelPath", mapOf("modelName" to "m.onnx")),
        )
        // An interview id that was never prepared makes start answer false rather than fail.
        assertEquals(Success(false), dart.call(INTERVIEW, "transcription.start", mapOf("interview_id" to "none")))
        val log = dart.logs()
        assertTrue(log.contains("App Startup"))
        assertTrue(log.contains("App version: 1.0.0,"))
        // The channel is HUAWEI in the config but lower-case in this log line.
        assertTrue(log.contains("Environment: PROD, Region: CN, Channel: huawei."))
    }

    @Test
    fun logLinesCarryTheCalendarYearAtTheTurnOfTheYear() {
        // Month 11 is December, as Calendar counts months from 0; a week-year pattern (YYYY) would
        // print 2027 here with Sunday-first weeks, since that week holds 1 January 2027.
        val december30 = GregorianCalendar(2026, 11, 30, 12, 0).timeInMillis
        assertTrue(GooseLogFlattener().flatten(december30, LogLevel.INFO, "App", "m").startsWith("2026-12-30 12:00:00"))
    }

    @Test
    fun mainActivityRunsOnTheCachedEngine() {
        val dart = DartSide()
        assertSame(FlutterEngineCache.getInstance().get("BraveDorFlutter"), dart.activity.flutterEngine)
    }
}

/**
 * The interview method channel that the media tests call.
 */
const val INTERVIEW = "com.bravedor.channel.interview"
