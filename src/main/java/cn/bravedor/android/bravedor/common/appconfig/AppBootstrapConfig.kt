/*
 * Holds the environment, region and channel, which App loads once and passes to Flutter as JSON.
 */
package cn.bravedor.android.bravedor.common.appconfig

import kotlinx.serialization.Serializable

@Serializable
data class AppBootstrapConfig(
    val environment: AppEnvironment,
    val region: AppRegion,
    val channel: AppChannel,
) {
    companion object {
        /**
         * Values are fixed names; valueOf throws IllegalArgumentException on any unknown name.
         */
        fun loadFromBuildConfig(): AppBootstrapConfig {
            return AppBootstrapConfig(
                environment = AppEnvironment.valueOf("PROD"),
                region = AppRegion.valueOf("CN"),
                channel = AppChannel.valueOf("HUAWEI"),
            )
        }
    }
}
