// Stand-in for the MSA device-identifier SDK. The SDK works only with a certificate issued to the
// app, which this project doesn't have: InitCert always refuses, so no identifier is supplied.
package com.bun.miitmdid.core

import android.content.Context
import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IPermissionCallbackListener

object MdidSdkHelper {
    /** "cert not init or check not pass" */
    private const val CERT_NOT_PASSED = 1008616

    fun InitCert(context: Context, cert: String): Boolean = false

    fun setGlobalTimeout(timeoutMillis: Long) {}

    /** The certificate never passes, and with this code the caller answers its listener itself. */
    fun InitSdk(
        context: Context,
        isSDKLogOn: Boolean,
        isGetOAID: Boolean,
        isGetVAID: Boolean,
        isGetAAID: Boolean,
        listener: IIdentifierListener,
    ): Int = CERT_NOT_PASSED

    /** Without a certificate there is no permission to ask for. */
    fun requestOAIDPermission(context: Context, listener: IPermissionCallbackListener) {}
}
