/*
 * Distribution channel. channelName is the lowercase label written to the startup log, while JSON
 * uses the constant name.
 */
package cn.bravedor.android.bravedor.common.appconfig

import kotlinx.serialization.Serializable

@Serializable
enum class AppChannel(val channelName: String) {
    OFFICIAL("official"),
    GOOGLE_PLAY("google_play"),
    XIAOMI("xiaomi"),
    HUAWEI("huawei"),
    VIVO("vivo"),
    OPPO("oppo"),
    HONOR("honor"),
}
