/*
 * Obtains the device OAID through MdidSdkHelper and hands it to an AppIdsUpdater callback.
 * getDeviceIds stores the callback, initialises the asset certificate once per instance, sets a
 * timeout and calls InitSdk with this object as listener. The returned code decides whether
 * onSupport runs at once. onSupport copies the supplier's flags into the public fields and
 * forwards the OAID. The timing fields live in the companion, so all instances share them.
 */
package cn.bravedor.android.bravedor.utils

import android.content.Context
import com.bun.miitmdid.core.MdidSdkHelper
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IPermissionCallbackListener
import com.bun.miitmdid.interfaces.IdSupplier
import com.bun.miitmdid.pojo.IdSupplierImpl
import com.elvishew.xlog.XLog
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader

/**
 * 华为、小米、步步高、魅族设备获取OAID
 */
class OAIDHelper : IIdentifierListener {
    // 是否支持OAID/AAID
    var isSupported = false

    // 是否启用OAID/AAID
    var isLimited = false

    // 是否支持请求oaid权限
    var isSupportRequestOAIDPermission = false

    var isSDKLogOn = true //是否输出日志

    /**
     * Replaced on every getDeviceIds call, so a result that arrives later goes to the most recent
     * callback.
     */
    private var onAppIdsUpdate: AppIdsUpdater? = null

    /**
     * Stays false after a failed attempt, so the certificate load and InitCert are retried on the
     * next call.
     */
    private var isCertInit = false

    companion object {
        /**
         * 获取计时
         */
        private var startTimeNanos = 0L
        private var endTimeNanos = 0L

        /**
         * 证书
         */
        const val ASSET_FILE_NAME_CERT = "cn.bravedor.android.bravedor.cert.pem"

        /**
         * 获取文件
         */
        fun loadPemFromAssetFile(context: Context, assetFileName: String): String {
            var pemString: String
            try {
                val input: InputStream = context.assets.open(assetFileName)
                val reader = BufferedReader(InputStreamReader(input))
                //读取
                pemString = reader.use { it.lineSequence().joinToString("\n") }
            } catch (e: Exception) {
                XLog.e("[OAIDHelper] loadPemFromAssetFile failed")
                // Any read failure yields an empty string, which getDeviceIds still passes to
                // InitCert.
                pemString = ""
            }
            return pemString
        }
    }

    /**
     * 获取设备标识（仅获取OAID）
     */
    fun getDeviceIds(cxt: Context, callback: AppIdsUpdater? = null) {
        // Requests only the OAID, with VAID and AAID switched off.
        getDeviceIds(cxt, true, false, false, callback)
    }

    /**
     * 获取设备标识
     *
     * @param cxt       上下文
     * @param isGetOAID 是否获取OAID
     * @param isGetVAID 是否获取VAID
     * @param isGetAAID 是否获取AAID
     */
    fun getDeviceIds(
        cxt: Context,
        isGetOAID: Boolean = true,
        isGetVAID: Boolean = true,
        isGetAAID: Boolean = true,
        callback: AppIdsUpdater? = null
    ) {
        onAppIdsUpdate = callback
        // onSupport divides by 1,000,000, so 25,000,000 ns is logged as 25.0ms.
        startTimeNanos = System.nanoTime()
        if (!isCertInit) {
            // Only Error is caught here, so an Exception thrown by InitCert propagates to the
            // caller.
            try {
                isCertInit = MdidSdkHelper.InitCert(cxt, loadPemFromAssetFile(cxt, ASSET_FILE_NAME_CERT))
            } catch (e: Error) {
                XLog.e("[OAIDHelper] getDeviceIds: ${e.printStackTrace()}")
            }
            if (!isCertInit) {
                XLog.w("[OAIDHelper] getDeviceIds: cert init failed")
            }
        }
        //设置超时
        try {
            MdidSdkHelper.setGlobalTimeout(5000) //5秒超时
        } catch (e: Error) {
            XLog.e("[OAIDHelper] setGlobalTimeout: ${e.printStackTrace()}")
        }
        // A thrown Error is mapped to 1008615, so it takes the "sdk call error" branch below and
        // the callback still fires.
        val errCode = try {
            MdidSdkHelper.InitSdk(cxt, isSDKLogOn, isGetOAID, isGetVAID, isGetAAID, this)
        } catch (e: Error) {
            e.printStackTrace()
            1008615
        } finally {
            // Logged in raw nanoseconds, unlike the millisecond figure onSupport prints.
            XLog.d("[OAIDHelper] Time Consume:${System.nanoTime() - startTimeNanos}")
        }
        val supplierImpl = IdSupplierImpl()
        // SDK 初始化返回码
        when (errCode) {
            1008614 -> {
                XLog.i("[OAIDHelper] result delay (async)")
            }

            1008612 -> {
                XLog.w("[OAIDHelper] device not supported")
                onSupport(supplierImpl)
            }

            1008613 -> {
                XLog.w("[OAIDHelper] failed to load config file")
                onSupport(supplierImpl)
            }

            1008611 -> {
                XLog.w("[OAIDHelper] manufacturer not supported")
                onSupport(supplierImpl)
            }

            1008610 -> {
                XLog.i("[OAIDHelper] result ok (sync)")
            }

            1008615 -> {
                XLog.w("[OAIDHelper] sdk call error")
                onSupport(supplierImpl)
            }

            1008616 -> {
                XLog.w("[OAIDHelper] cert not init or check not pass")
                onSupport(supplierImpl)
            }

            else -> XLog.w("[OAIDHelper] getDeviceIds: unknown code: $errCode")
        }
    }

    /**
     * 获取设备标识回调结果
     */
    override fun onSupport(supplier: IdSupplier?) {
        // A null supplier reports null and leaves the flags and endTimeNanos untouched.
        if (supplier == null) {
            XLog.w("[OAIDHelper] supplier is null")
            onAppIdsUpdate?.onIdsValid(null)
            return
        }
        endTimeNanos = System.nanoTime()
        val oaid = supplier.oaid
        XLog.d("[OAIDHelper] onSupport: ids: $oaid, Time Consume: ${(endTimeNanos - startTimeNanos).toFloat() / 1000000}ms")
        // The flags are set before the callback runs, so the callback can read them.
        this.isSupported = supplier.isSupported
        this.isLimited = supplier.isLimited
        this.isSupportRequestOAIDPermission = supplier.isSupportRequestOAIDPermission
        onAppIdsUpdate?.onIdsValid(oaid)
    }

    /**
     * 主动请求获取OAID权限
     */
    fun requestOAIDPermission(
        appContext: Context,
        listener: IPermissionCallbackListener
    ) {
        // Forwards directly to the SDK, and the result goes to listener, not to the AppIdsUpdater.
        MdidSdkHelper.requestOAIDPermission(appContext, listener)
    }
}
