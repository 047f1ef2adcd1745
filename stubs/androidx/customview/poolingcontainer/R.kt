// Stands in for the R class that an Android build generates.
package androidx.customview.poolingcontainer

object R {
    object id {
        const val is_pooling_container_tag = 0x7f01004d
        const val pooling_container_listener_holder_tag = 0x7f01004e
    }
}
