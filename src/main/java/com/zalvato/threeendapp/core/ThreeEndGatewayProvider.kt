package com.zalvato.threeendapp.core

import android.content.Context
import kotlin.jvm.JvmStatic

object ThreeEndGatewayProvider {
    @JvmStatic
    fun create(context: Context): ThreeEndDataGateway {
        // Trust is installed before building the gateway, which keeps only the application
        // context.
        ThreeEndDataPackageTrust.install(context)
        return NetworkThreeEndDataGateway(context.applicationContext)
    }
}
