// Stand-in for AndroidX Core's ActivityCompat, as AndroidX is not on Maven Central.
package androidx.core.app

import android.content.Context

object ActivityCompat {
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkSelfPermission(permission)
}
