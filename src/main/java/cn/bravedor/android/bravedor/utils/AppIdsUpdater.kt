/*
 * Callback interface through which a looked-up identifier string, or null, is delivered.
 */
package cn.bravedor.android.bravedor.utils

/**
 * 包含几个标识符
 * OAID:是移动智能终端设备软硬件信息等识别码
 * AAID:移动智能终端设备软硬件信息识别码
 */
fun interface AppIdsUpdater {
    fun onIdsValid(ids: String?)
}
