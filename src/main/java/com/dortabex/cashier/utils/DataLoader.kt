/*
 * Starts one of five syncs and returns its (status, msg, data) result through a callback. Each
 * refresh, except refreshSession, passes the active shop's sid. Each method checks the calling
 * thread's name. On "main" it starts a plain Thread and wraps the callback so the result is posted
 * to the main Looper. Otherwise it calls the sync routine directly with the caller's callback. No
 * state is kept between calls.
 */
package com.dortabex.cashier.utils

import android.os.Handler
import android.os.Looper
import com.fenbenor.data.BillPerformanceSync
import com.fenbenor.data.CommoditySync
import com.fenbenor.data.MemberCardSync
import com.fenbenor.data.ShopRepository
import com.fenbenor.data.UserSync

// Called on the main thread, the work runs on a new thread and the result is posted back to the main thread.
object DataLoader {
    fun refreshAll(complete: (status:Int, msg:String, data:Any)->Unit) {
        if (Thread.currentThread().name=="main") {
            Thread {
                (fun(this2: (status: Int, msg: String, data: Any) -> Unit) {
                    // activeShop!! throws NullPointerException when no shop is active. Here that
                    // happens on the new worker thread, not on the caller's thread.
                    BillPerformanceSync.fetchBillPerformances(ShopRepository.activeShop!!.sid) { status, msg, data ->
                        Handler(Looper.getMainLooper()).post {
                            this2(status, msg, data)
                        }
                    }
                })(complete)
            }.start()
        } else {
            // Off the main thread the callback is passed through unchanged, so it runs on whatever
            // thread the sync code invokes it from.
            BillPerformanceSync.fetchBillPerformances(ShopRepository.activeShop!!.sid,complete)
        }
    }

    fun refreshOrders(complete: (status:Int, msg:String, data:Any)->Unit) {
        if (Thread.currentThread().name=="main") {
            Thread {
                (fun(complete: (status:Int, msg:String, data:Any)->Unit) {
                    CommoditySync.sync(ShopRepository.activeShop!!.sid) { status, msg, data ->
                        Handler(Looper.getMainLooper()).post {
                            complete(status,msg,data)
                        }
                    }
                })(complete)
            }.start()
        } else {
            CommoditySync.sync(ShopRepository.activeShop!!.sid,complete)
        }
    }

    fun refreshProducts(complete: (status:Int, msg:String, data:Any)->Unit) {
        if (Thread.currentThread().name=="main") {
            Thread {
                (fun(complete: (status:Int, msg:String, data:Any)->Unit) {
                    MemberCardSync.syncPockets(ShopRepository.activeShop!!.sid) { status, msg, data ->
                        Handler(Looper.getMainLooper()).post {
                            complete(status,msg,data)
                        }
                    }
                })(complete)
            }.start()
        } else {
            MemberCardSync.syncPockets(ShopRepository.activeShop!!.sid,complete)
        }
    }

    fun refreshSession(complete: (status:Int, msg:String, data:Any)->Unit) {
        if (Thread.currentThread().name=="main") {
            Thread {
                (fun(complete: (status:Int, msg:String, data:Any)->Unit) {
                    // Unlike the other refreshes, this one reads no active shop, so it does not
                    // depend on activeShop being set.
                    ShopRepository.syncShops { status, msg, data ->
                        Handler(Looper.getMainLooper()).post {
                            complete(status,msg,data)
                        }
                    }
                })(complete)
            }.start()
        } else {
            ShopRepository.syncShops(complete)
        }
    }

    fun refreshSettings(complete: (status:Int, msg:String, data:Any)->Unit) {
        if (Thread.currentThread().name=="main") {
            Thread {
                (fun(complete: (status:Int, msg:String, data:Any)->Unit) {
                    UserSync.syncUsers(ShopRepository.activeShop!!.sid) { status, msg, data ->
                        Handler(Looper.getMainLooper()).post {
                            complete(status,msg,data)
                        }
                    }
                })(complete)
            }.start()
        } else {
            UserSync.syncUsers(ShopRepository.activeShop!!.sid,complete)
        }
    }
}
