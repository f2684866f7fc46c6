// Stand-in for the DataFinder analytics SDK (AppLog), an ad-like service that is not rebuilt: it
// keeps the config it was given and whether it was started, and sends nothing.
package com.bytedance.applog

import android.content.Context

class InitConfig(val aid: String, val channel: String) {
    var isAutoStart = true
    private var autoTrackEnabled = false
    private var logEnabled = false

    fun setAutoTrackEnabled(enabled: Boolean) {
        autoTrackEnabled = enabled
    }

    fun setLogEnable(enabled: Boolean) {
        logEnabled = enabled
    }
}

object AppLog {
    var initConfig: InitConfig? = null
        private set
    var isStarted = false
        private set
    private var encryptAndCompress = false

    fun setEncryptAndCompress(enabled: Boolean) {
        encryptAndCompress = enabled
    }

    fun init(context: Context, config: InitConfig) {
        initConfig = config
        isStarted = config.isAutoStart
    }

    fun start() {
        isStarted = initConfig != null
    }
}
