package rd

import com.dortabex.cashier.utils.DataLoader

/** Brings the member cards of the active shop from the server into the local database, in the background. */
object LocalDataSync {
    fun sync() = DataLoader.refreshProducts { _, _, _ -> }
}
