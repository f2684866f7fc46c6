/*
 * Connects one Flutter method channel to native Android work: it logs Flutter messages, switches
 * the app-wide night mode, builds model asset paths, starts the AppLog analytics SDK and gathers
 * device ids for ad attribution. registerWith creates the channel and installs a single
 * GlobalChannel as its handler. The lazily filled fields finderConfig and oaidHelper therefore
 * last as long as that handler. onMethodCall picks a private handler by method name, and each
 * handler replies through the passed Result. getAdAttributionInfo replies later, from the device
 * id callback, on the main dispatcher.
 */
package cn.bravedor.android.bravedor.flutter

import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import cn.bravedor.android.bravedor.App
import cn.bravedor.android.bravedor.common.appconfig.AppRegion
import cn.bravedor.android.bravedor.utils.OAIDHelper
import com.bytedance.applog.AppLog
import com.bytedance.applog.InitConfig
import com.elvishew.xlog.Logger
import com.elvishew.xlog.XLog
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.MessageDigest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 全局 Method Channel，名称为 GLOBAL_METHOD
 */
class GlobalChannel : MethodChannel.MethodCallHandler {

    companion object {
        /**
         * Holds the latest channel. Calling registerWith again replaces it and installs a fresh
         * handler whose fields start out null.
         */
        private var channel: MethodChannel? = null
        private val channelName = "GLOBAL_METHOD"

        /**
         * 注册全局通用 Channel
         */
        fun registerWith(binaryMessenger: BinaryMessenger) {
            this.channel = MethodChannel(binaryMessenger, channelName)
            this.channel?.setMethodCallHandler(GlobalChannel())
        }
    }

    /**
     * Log lines that come from Dart go to XLog under the "flutter" tag, apart from native logs.
     */
    private val fLogger: Logger = XLog.tag("flutter").build()

    // Finder 初始化
    private var finderConfig: InitConfig? = null
    /**
     * Created on the first attribution request and reused by every later one.
     */
    private var oaidHelper: OAIDHelper? = null

    /**
     * Unknown method names answer notImplemented, which Dart receives as a MissingPluginException.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "setAppearance" -> updateAppearance(call.arguments, result)
            "getModelPath" -> getModelPath(call.arguments, result)
            "getAdAttributionInfo" -> getAdAttributionInfo(call.arguments, result)
            "flutterLog" -> flutterLog(call.arguments, result)
            "initializeDataFinder" -> initializeDataFinder(result)
            else -> result.notImplemented()
        }
    }

    /**
     * Flutter 日志
     */
    private fun flutterLog(argument: Any, resultCallback: MethodChannel.Result) {
        // Arguments that are not a map are ignored, yet the call still answers true.
        if (argument is Map<*, *>) {
            // Only the "message" entry is logged. A missing key logs null.
            fLogger.i(argument["message"])
        }
        resultCallback.success(true)
    }

    /**
     * 更新主题模式
     */
    private fun updateAppearance(argument: Any, resultCallback: MethodChannel.Result) {
        // A non-map argument makes the app follow the system.
        var mode = AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM // 跟随系统
        if (argument is Map<*, *>) {
            // For example, {"themeMode": 2} selects MODE_NIGHT_YES, while {"themeMode": 3} or a
            // missing key falls to the else branch.
            mode = when (argument["themeMode"]) {
                0 -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM // 系统模式
                1 -> AppCompatDelegate.MODE_NIGHT_NO // 浅色
                2 -> AppCompatDelegate.MODE_NIGHT_YES // 深色
                else -> {
                    // An unknown value leaves the current night mode untouched but still answers
                    // true.
                    XLog.e("[NightMode] Receive invalid mode ==> $argument")
                    resultCallback.success(true)
                    return
                }
            }
        }
        // The default night mode applies to the whole app, not only to the current activity.
        AppCompatDelegate.setDefaultNightMode(mode)
        resultCallback.success(true)
    }

    /**
     * 初始化 Finder
     */
    private fun initializeDataFinder(resultCallback: MethodChannel.Result) {
        // A non-null config means AppLog has already been started, so repeated calls do nothing
        // and answer true.
        if (this.finderConfig != null) {
            resultCallback.success(true)
            return
        }
        val finder = InitConfig(
            "YOUR_FINDER_APP_ID", App.appConfig.channel.channelName
        )
        // With auto start off, AppLog stays idle until the explicit start() call below.
        finder.isAutoStart = false
        finder.setAutoTrackEnabled(true)
        finder.setLogEnable(false)

        // Encryption is configured before init, and start() runs only after init.
        AppLog.setEncryptAndCompress(true)
        AppLog.init(App.sharedInstance.applicationContext, finder)
        AppLog.start()

        // The config is stored only once start() returns. If anything above throws, it stays null
        // and a later call tries again.
        this.finderConfig = finder
        resultCallback.success(true)
    }

    /**
     * 获取模型路径
     */
    private fun getModelPath(argument: Any, resultCallback: MethodChannel.Result) {
        if (argument is Map<*, *>) {
            val modelName = argument["modelName"]
            if (modelName is String) {
                // For example, {"modelName": "face.tflite"} yields {"message":
                // "models/face.tflite", "code": 0}. The path is relative and is not checked for
                // existence.
                val map = mapOf("message" to "models/${modelName}", "code" to 0)
                return resultCallback.success(map)
            } else {
                // A missing or non-string name returns error code "Error", with the offending
                // value in the details.
                resultCallback.error("Error", "asset name invalid", "name is $modelName")
            }
        } else {
            resultCallback.error("Error", "argument type invalid", "type is $argument")
        }
    }

    /**
     * 获取广告数据
     */
    private fun getAdAttributionInfo(argument: Any, resultCallback: MethodChannel.Result) {
        // Outside the CN region the reply is null rather than a map.
        if (App.appConfig.region != AppRegion.CN) {
            XLog.e("[AdAttribution] Why region is not cn")
            resultCallback.success(null)
            return
        }
        this.oaidHelper = this.oaidHelper ?: OAIDHelper()
        // No reply is sent until this callback runs with the device id.
        this.oaidHelper?.getDeviceIds(App.sharedInstance.applicationContext) {
            val map = mutableMapOf<String, String?>()
            // When the id is null or equals the fixed string compared here, the map stays empty.
            // Dart then receives {} rather than null.
            if (it != null && it != "00000000-0000-0000-0000-000000000000") {
                map["oaid"] = it
                // The hash is the lowercase hex MD5 of the id's default-charset bytes.
                map["oaid_md5"] = md5(it)
                map["device_model"] = Build.MODEL
                map["system_version"] = Build.VERSION.RELEASE
                map["brand"] = Build.BRAND
            }
            // The callback's thread is not known here, so the reply is posted to the main
            // dispatcher, where Flutter results are delivered.
            CoroutineScope(Dispatchers.Main).launch {
                resultCallback.success(map)
            }
        }
    }

    /**
     * Each byte becomes two hex digits, so the result is always 32 characters. For example, byte
     * 0x0a becomes "0a".
     */
    private fun md5(str: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(str.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
