// Stand-in for the MSA device-identifier SDK's supplier (see MdidSdkHelper): it supplies no id.
package com.bun.miitmdid.pojo

import com.bun.miitmdid.interfaces.IdSupplier

class IdSupplierImpl : IdSupplier {
    override val isSupported = false
    override val isLimited = false
    override val isSupportRequestOAIDPermission = false
    override val oaid: String? = null
}
