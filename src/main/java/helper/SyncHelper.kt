package helper

import android.content.Context
import android.os.Bundle
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.service.sync.SyncService
import com.dortabex.cashier.utils.BroadcastHelper
import com.fenbenor.data.ShopRepository
import rd.EventBus

/**
 * Syncs the current shop's synced tables (users, commodities, member cards, bills, bill performances) through
 * the app's SyncService, and tells the screens on rd.EventBus: "SyncHelperDidBegin" when the service starts,
 * "SyncHelperDidComplete" when every table is done, and "SyncHelperStatusChange" (extra "syncing") with both.
 */
object SyncHelper {
    /** A sync was started and has not completed yet. */
    var isSyncing = false
        private set

    /** The application whose broadcasts of SyncService are heard. */
    private var listening: Context? = null

    /**
     * Starts a sync of the current shop. Unless force, nothing starts while one is running. With no current
     * shop there is nothing to sync: it completes at once.
     */
    fun sync(force: Boolean) {
        if (isSyncing && !force) return
        val shop = ShopRepository.activeShop
        if (shop == null || shop.sid == 0) {
            EventBus.post("SyncHelperDidComplete")
            return
        }
        listen()
        isSyncing = true
        SyncService.start(CApp.instance, shop)
    }

    private fun listen() {
        val app = CApp.instance
        if (listening === app) return
        listening = app
        BroadcastHelper.registerReceiver(app, BroadcastHelper.BroadcastActions.syncShopDataBeginAction) {
            changed(true)
            EventBus.post("SyncHelperDidBegin")
        }
        BroadcastHelper.registerReceiver(app, BroadcastHelper.BroadcastActions.syncShopDataCompleteAction) {
            changed(false)
            EventBus.post("SyncHelperDidComplete")
        }
    }

    private fun changed(syncing: Boolean) {
        isSyncing = syncing
        EventBus.post("SyncHelperStatusChange", Bundle().apply { putBoolean("syncing", syncing) })
    }
}
