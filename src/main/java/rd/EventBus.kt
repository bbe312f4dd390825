package rd

import android.os.Bundle
import android.os.Handler
import android.os.Looper

/**
 * App-wide named events: screens subscribe under their own key (usually themselves) and drop all
 * their subscriptions when they close; post delivers an event to every subscriber on the main
 * thread.
 */
object EventBus {
    private class Subscription(val owner: Any, val name: String, val callback: (Bundle?) -> Unit)

    private val subscriptions = mutableListOf<Subscription>()
    private val main = Handler(Looper.getMainLooper())

    fun subscribe(owner: Any, name: String, callback: (Bundle?) -> Unit) {
        synchronized(subscriptions) { subscriptions.add(Subscription(owner, name, callback)) }
    }

    fun register(owner: Any, name: String, callback: (Bundle?) -> Unit) = subscribe(owner, name, callback)
    fun observe(owner: Any, name: String, callback: (Bundle?) -> Unit) = subscribe(owner, name, callback)

    fun unsubscribe(owner: Any) {
        synchronized(subscriptions) { subscriptions.removeAll { it.owner === owner } }
    }

    fun unregister(owner: Any) = unsubscribe(owner)
    fun removeObservers(owner: Any) = unsubscribe(owner)

    fun post(name: String, data: Bundle? = null) {
        val targets = synchronized(subscriptions) { subscriptions.filter { it.name == name } }
        main.post { targets.forEach { it.callback(data) } }
    }

    /** The event of a change to the shop's bills. */
    fun billsChanged(): String = "BillsChanged"
}
