// Plain stand-in for an outside ad-monitoring SDK that no registry serves.
package com.safedk.android.analytics.brandsafety

object DetectTouchUtils {
    fun viewOnTouch(vararg touch: Any?) {}
}
