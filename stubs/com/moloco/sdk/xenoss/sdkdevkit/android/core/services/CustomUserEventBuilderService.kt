// Plain stand-in for the SDK core's user-event builder.
package com.moloco.sdk.xenoss.sdkdevkit.android.core.services

class CustomUserEventBuilderService
