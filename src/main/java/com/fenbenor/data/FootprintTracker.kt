package com.fenbenor.data

import JfCrypter.JfCrypter
import android.app.Activity
import com.fenbenor.extension.formatIsoMillis
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.AccountPrefs
import com.dortabex.cashier.utils.PermissionHelper
import java.util.Date
import java.util.UUID

object FootprintTracker {
    val instance get() = this

    /**
     * Holds one open footprint per live activity, from onPageCreated until onPageDestroyed.
     */
    private val activePages = mutableMapOf<Activity, Footprint>()


    /**
     * Closes and uploads the activity's footprint. An activity with no entry, such as one created
     * without phone permission, only prints a trace.
     */
    fun onPageDestroyed(activity: Activity) {
        val fp = activePages[activity]
        if (null != fp) {
            activePages.remove(activity)
            fp.leaveTime = Date()
            uploadFootprint(fp)
        } else {
            Exception("not exist " + activity.javaClass.name).printStackTrace()
        }
    }

    /**
     * A repeated call for the same activity keeps the first entry and its enterTime. Without phone
     * permission nothing is tracked.
     */
    fun onPageCreated(activity: Activity) {
        val fp = activePages[activity]
        if (null != fp) {
            Exception("exist " + activity.javaClass.name).printStackTrace()
            return
        }
        if (!PermissionHelper.instance.hasPhonePermission()) {
            return
        }
        val forTrace = Footprint()
        val shop = ShopRepository.activeShop
        forTrace.deviceId = AccountPrefs.instance.deviceId
        // -1 stands for both ids when there is no active shop.
        forTrace.shopId = shop?.sid ?: -1
        forTrace.accountId = shop?.role ?: -1
        forTrace.isLoggedIn = ShopRepository.isActive()
        forTrace.title = activity.intent.getStringExtra("title")
        forTrace.enterTime = Date()
        activePages[activity] = forTrace
    }

    /**
     * For screens not tracked per activity; the caller ends it with markLeft(). Without phone
     * permission it returns a default footprint: empty deviceId, ids -1, both times set to
     * creation.
     */
    fun createFootprint(title:String): Footprint {
        val forTrace = Footprint()
        if (!PermissionHelper.instance.hasPhonePermission()) {
            return forTrace
        }
        forTrace.deviceId = AccountPrefs.instance.deviceId
        val shop = ShopRepository.activeShop
        forTrace.shopId = shop?.sid ?: -1
        forTrace.accountId = shop?.role ?: -1
        forTrace.isLoggedIn = ShopRepository.isActive()
        forTrace.title = title
        forTrace.enterTime = Date()
        return forTrace
    }

    private fun uploadFootprint(fp: Footprint) {
        Thread(UploadFootprintTask(fp)).start()
    }

    private class UploadFootprintTask(private val footprint: Footprint) : Runnable {
        override fun run() {
            try {
                JfCrypter.report("LogFootprint", footprint.toString())
            } catch (e: Exception) {
                e.printStackTrace()
                // kept locally until the next flushFootprints()
                CApp.database.footprintDao.insertFootprint(footprint)
            }
        }
    }

    class Footprint {
        var uuid: String = UUID.randomUUID().toString()

        var deviceId = ""

        var shopId = -1

        var accountId = -1

        var title: String = ""

        var enterTime = Date()

        var leaveTime = Date()

        var isLoggedIn = false


        /**
         * Closes the footprint and uploads it on a background thread.
         */
        fun markLeft() {
            leaveTime = Date()
            uploadFootprint(this)
        }

        override fun toString(): String {
            return deviceId + "," + shopId + "," + isLoggedIn + "," + accountId + "," + title + "," + enterTime.formatIsoMillis() + "," + leaveTime.formatIsoMillis()
        }
    }

    interface FootprintDao {
        fun insertFootprint(fp: Footprint)

        fun deleteFootprint(fp: Footprint)

        fun listFootprints(): List<Footprint>
    }

    fun flushFootprints() {
        Thread(FlushFootprintsTask).start()
    }

    object FlushFootprintsTask : Runnable {
        override fun run() {
            try {
                val footprints = CApp.database.footprintDao.listFootprints()
                // A footprint is deleted only after its report returns. The first failure ends the
                // pass, leaving it and later ones stored.
                for (log in footprints) {
                    JfCrypter.report("LogFootprint", log.toString())
                    CApp.database.footprintDao.deleteFootprint(log)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
