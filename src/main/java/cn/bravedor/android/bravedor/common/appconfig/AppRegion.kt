/*
 * Deployment region; CN makes App load an extra native library.
 */
package cn.bravedor.android.bravedor.common.appconfig

import kotlinx.serialization.Serializable

@Serializable
enum class AppRegion {
    CN,
    GLOBAL
}
