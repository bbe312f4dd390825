/*
 * Resolves host names for the shared client in three tiers: the system resolver whenever the
 * cashier.server property is set, a fixed address for the API host, and otherwise a DnsManager
 * over three public DNS servers. Any failure in that last tier falls back to Dns.SYSTEM. The
 * resolver list is rebuilt on every lookup.
 */
package com.dortabex.cashier.utils

import com.qiniu.android.dns.DnsManager
import com.qiniu.android.dns.Domain
import com.qiniu.android.dns.IResolver
import com.qiniu.android.dns.NetworkInfo
import com.qiniu.android.dns.local.Resolver
import okhttp3.Dns
import java.net.InetAddress
import java.net.UnknownHostException

internal object HostResolver : Dns {
    override fun lookup(s: String): MutableList<InetAddress> {
        val dnsServerIpStrings = arrayOf(
            "119.29.29.29",
            "114.114.114.114",
            "8.8.8.8"
        )

        // With the "cashier.server" setting every host goes to the system resolver
        if (System.getProperty("cashier.server") != null) return Dns.SYSTEM.lookup(s)
        // The API host always resolves to a fixed address
        if (s == "api.service.example") {
            return if (com.blankj.utilcode.util.AppUtils.isAppDebug()) {
                InetAddress.getAllByName("203.0.113.10").toMutableList()
            } else {
                InetAddress.getAllByName("203.0.113.10").toMutableList()
            }
        }

        // Other hosts go through public resolvers, falling back to the system lookup
        try {
            val resolvers = mutableListOf<IResolver>()
            for (ip in dnsServerIpStrings) {
                try {
                    // Parsing a literal IP needs no network lookup, and an entry that fails is
                    // simply left out of the list.
                    val address = InetAddress.getByName(ip)
                    val resolver = Resolver(address)
                    resolvers.add(resolver)
                } catch (e: Exception) {
                }
            }
            if (resolvers.size == 0) {
                // The throw lands in the catch below, so an empty list still ends in the system
                // lookup.
                throw UnknownHostException("$s resolver fail")
            }
            val dnsManager = DnsManager(NetworkInfo.normal, resolvers.toTypedArray())
            return dnsManager.queryInetAdress(Domain(s)).toMutableList()

        } catch (e: Exception) {
            return Dns.SYSTEM.lookup(s)
        }
    }
}
