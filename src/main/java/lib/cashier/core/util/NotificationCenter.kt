package lib.cashier.core.util

import android.os.Handler
import android.os.Looper

/**
 * In-app notifications by name: observers (kept per owner) run on the main thread when a name is
 * posted.
 */
object NotificationCenter {
    private class Observer(val owner: Any, val name: String, val block: () -> Unit)

    private val observers = mutableListOf<Observer>()

    fun addObserver(owner: Any, name: String, block: () -> Unit) {
        observers.add(Observer(owner, name, block))
    }

    fun removeObserver(owner: Any) {
        observers.removeAll { it.owner === owner }
    }

    fun post(name: String) {
        Handler(Looper.getMainLooper()).post {
            observers.filter { it.name == name }.forEach { it.block() }
        }
    }
}
