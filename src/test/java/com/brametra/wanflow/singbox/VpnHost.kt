package com.brametra.wanflow.singbox

import android.content.Context
import android.net.IVpnManager
import android.os.IInterface
import android.os.ParcelFileDescriptor
import com.android.internal.net.VpnConfig
import java.lang.reflect.Proxy
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowVpnService

/**
 * Gives SingBoxVpnService what a device where the user granted VPN consent gives it: prepare()
 * passes and Builder.establish() returns a TUN descriptor (a pipe here; Robolectric's own VPN
 * manager answers null). Each TUN the service builds is kept in [tuns].
 */
internal object VpnHost {
    val tuns = mutableListOf<VpnConfig>()

    fun install() {
        tuns.clear()
        ShadowVpnService.setPrepareResult(null)
        val manager = Proxy.newProxyInstance(IVpnManager::class.java.classLoader, arrayOf(IVpnManager::class.java)) { proxy, m, args ->
            when {
                m.name == "establishVpn" -> ParcelFileDescriptor.createPipe().let { it[1].close(); it[0] }.also { tuns += args[0] as VpnConfig }
                m.name == "hashCode" -> System.identityHashCode(proxy)
                m.name == "equals" -> proxy === args[0]
                m.name == "toString" -> "VpnHost"
                m.returnType == java.lang.Boolean.TYPE -> false
                m.returnType == Integer.TYPE -> 0
                else -> null
            }
        }
        ShadowServiceManager.addBinderService(Context.VPN_MANAGEMENT_SERVICE, IVpnManager::class.java, manager as IInterface)
    }
}
