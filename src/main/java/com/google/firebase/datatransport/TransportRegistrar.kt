// Stands in for com.google.firebase.datatransport.TransportRegistrar (firebase-datatransport is not served): the
// factories of its three transport components, each giving the transport runtime wired for the app's context.
package com.google.firebase.datatransport

import android.content.Context
import app.account.AppInitializer
import com.google.firebase.components.ComponentContainer

object TransportRegistrar {
    @JvmStatic
    fun a(container: ComponentContainer): Any? =
        AppInitializer(container.get(Context::class.java), 0.toByte()).buildComponent().runtimeProvider.get()

    @JvmStatic
    fun b(container: ComponentContainer): Any? = a(container)

    @JvmStatic
    fun c(container: ComponentContainer): Any? = a(container)
}
