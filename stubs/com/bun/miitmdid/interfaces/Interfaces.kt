// Stand-in for the MSA device-identifier SDK's interfaces (see MdidSdkHelper).
package com.bun.miitmdid.interfaces

interface IIdentifierListener {
    fun onSupport(supplier: IdSupplier?)
}

interface IPermissionCallbackListener

interface IdSupplier {
    val isSupported: Boolean
    val isLimited: Boolean
    val isSupportRequestOAIDPermission: Boolean
    val oaid: String?
}
