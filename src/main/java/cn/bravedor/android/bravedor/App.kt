/*
 * Sets up process-wide services when the application starts: file and logcat logging, the fixed
 * bootstrap config, a pre-started Flutter engine, and the speaker-recognition extractor. It then
 * logs a startup summary. The order of these steps matters. The logger comes first so later steps
 * can log. The config must exist before the engine starts, because it is serialized into the Dart
 * entrypoint arguments. The engine is cached under a key that MainActivity looks up, so the
 * activity reuses it instead of creating its own.
 */
package cn.bravedor.android.bravedor

import android.app.Application
import android.os.Build
import cn.bravedor.android.bravedor.common.appconfig.AppBootstrapConfig
import cn.bravedor.android.bravedor.common.appconfig.AppRegion
import cn.bravedor.android.bravedor.flutter.GlobalChannel
import cn.bravedor.android.bravedor.flutter.InterviewAudioChannel
import cn.bravedor.android.bravedor.logUtil.GooseLogFlattener
import cn.bravedor.android.bravedor.logUtil.LogFileNameGenerator
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.LogLevel
import com.elvishew.xlog.XLog
import com.elvishew.xlog.printer.AndroidPrinter
import com.elvishew.xlog.printer.file.FilePrinter
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy
import com.k2fsa.sherpa.onnx.SpeakerRecognition
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.FlutterEngineCache
import io.flutter.embedding.engine.dart.DartExecutor
import kotlinx.serialization.json.Json
import java.io.File

class App : Application() {
    companion object {
        /**
         * Assigned in the init block, so it is available as soon as the Application object is
         * constructed, before onCreate runs.
         */
        lateinit var sharedInstance: App
            private set

        /**
         * Set only by initializeAppConfig; reading it earlier throws
         * UninitializedPropertyAccessException.
         */
        lateinit var appConfig: AppBootstrapConfig
            private set
    }

    private lateinit var flutterEngine: FlutterEngine

    init {
        sharedInstance = this
    }

    override fun onCreate() {
        super.onCreate()

        // initializeAppConfig must run before initializeFlutterEngine, which serializes appConfig.
        initializeLogger()
        initializeAppConfig()
        initializeFlutterEngine()
        initializeSherpa()

        XLog.i("-------------------------- App Startup --------------------------")
        val versionName = packageManager.getPackageInfo(packageName, 0).versionName
        val product = Build.PRODUCT
        val systemVersion = Build.VERSION.RELEASE
        val environment = appConfig.environment
        val region = appConfig.region
        val channelName = appConfig.channel.channelName
        XLog.i("App version: $versionName, Product name: $product, System version: $systemVersion, Environment: $environment, Region: $region, Channel: $channelName.")

        // The extra native library is loaded only for the CN region, after every other
        // initialization step.
        if (appConfig.region == AppRegion.CN) {
            System.loadLibrary("msaoaidsec")
        }
    }

    private fun initializeAppConfig() {
        appConfig = AppBootstrapConfig.loadFromBuildConfig()
    }

    private fun initializeLogger() {
        val configuration = LogConfiguration.Builder()
            .logLevel(LogLevel.ALL)
            .build()

        // Writes to a Logs folder under internal storage. Files last modified more than 14 days
        // ago are removed: 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms, with the L suffix keeping
        // the product a Long.
        val filePrinter = FilePrinter
            .Builder(File(filesDir, "Logs").path)
            .fileNameGenerator(LogFileNameGenerator())
            .cleanStrategy(FileLastModifiedCleanStrategy(14L * 24 * 60 * 60 * 1000))
            .flattener(GooseLogFlattener())
            .build()

        // Each log record goes to both the file printer and logcat.
        XLog.init(configuration, filePrinter, AndroidPrinter(true))
    }

    private fun initializeFlutterEngine() {
        flutterEngine = FlutterEngine(this)

        // The JSON is passed as the only entrypoint argument, so Dart's main receives it as
        // args[0].
        val configJson = Json.encodeToString(AppBootstrapConfig.serializer(), appConfig)
        flutterEngine.dartExecutor.executeDartEntrypoint(
            DartExecutor.DartEntrypoint.createDefault(),
            listOf(configJson),
        )

        GlobalChannel.registerWith(flutterEngine.dartExecutor.binaryMessenger)
        InterviewAudioChannel.registerWith(flutterEngine.dartExecutor.binaryMessenger)

        // This key must match MainActivity.getCachedEngineId, or the activity cannot find the
        // engine.
        FlutterEngineCache.getInstance().put("BraveDorFlutter", flutterEngine)
    }

    private fun initializeSherpa() {
        // Loads the extractor from the APK's assets.
        SpeakerRecognition.initExtractor(assets)
    }
}
