package com.dortabex.cashier.testing

import android.os.Looper
import cashier.server.Server
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Lets time pass until cond holds: the main looper runs due tasks while background threads (network) go on. */
fun waitUntil(ms: Long = 10_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (cond()) return true
        Thread.sleep(20)
    }
    return cond()
}

/** The server stand-in, in-process on a free loopback port, with the app pointed at it. */
fun startServer(): Server {
    val file = File.createTempFile("server", ".json").apply { delete(); deleteOnExit() }
    val server = Server(file)
    System.setProperty("cashier.server", "http://127.0.0.1:${server.start(0)}")
    return server
}
