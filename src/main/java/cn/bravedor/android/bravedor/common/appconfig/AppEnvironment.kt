/*
 * Build environment, serialized by constant name into the Flutter bootstrap config.
 */
package cn.bravedor.android.bravedor.common.appconfig

import kotlinx.serialization.Serializable

@Serializable
enum class AppEnvironment {
    DEMO,
    PROD;
}
