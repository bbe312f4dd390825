package com.fenbenor.data

import JfCrypter.JfCrypter
import com.fenbenor.extension.formatIsoMillis
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.AccountPrefs
import java.util.Date
import java.util.UUID

object ApiLogger {
    val instance get() = this


    /**
     * createdAt set here is the start time recordResult measures duration from.
     */
    fun createLog(method:String, api:String):ApiLogEntry{
        val entry = ApiLogEntry()
        entry.deviceId = AccountPrefs.instance.deviceId
        entry.method = method
        entry.api = api
        entry.createdAt = Date()
        return entry
    }


    class ApiLogEntry {
        var uuid:String = UUID.randomUUID().toString()

        var deviceId = AccountPrefs.instance.deviceId

        var method:String = ""

        var api:String = ""

        var ip:String = ""

        var code:Int = -1

        var duration:Long = -1

        var count = -1

        var createdAt = Date()

        /**
         * Comma-joined fields. code, duration and count stay -1 until recordResult runs.
         */
        override fun toString(): String {
            return deviceId +","+method+","+api+","+ip+","+code+","+duration+","+count+","+ createdAt.formatIsoMillis()
        }

        /**
         * duration is in milliseconds: created at 1000 and finished at 1250 gives 250. The report
         * runs on a new thread, so the caller never waits on the network.
         */
        fun recordResult(code:Int, ip:String, count:Int){
            this.code = code
            this.ip = ip
            this.count = count
            this.duration = Date().time-createdAt.time
            Thread{
                try{
                    JfCrypter.report("LogApi", toString())
                }catch (e:Exception){
                    e.printStackTrace()
                    // kept locally until the next flushLogs()
                    CApp.database.apiLogDao.insertLog(this)
                }
            }.start()
        }
    }



    interface ApiLogDao {
        fun insertLog(entry:ApiLogEntry)

        fun deleteLog(entry:ApiLogEntry)

        fun listLogs():List<ApiLogEntry>
    }


    fun flushLogs() {
        Thread(UploadApiLogsTask).start()
    }

    object UploadApiLogsTask : Runnable {
        override fun run() {
            try {
                val logs = CApp.database.apiLogDao.listLogs()
                for (log in logs) {
                    // An entry is deleted only after its report returns. The first failure ends
                    // the pass, and that entry and later ones stay stored.
                    JfCrypter.report("LogApi", log.toString())
                    CApp.database.apiLogDao.deleteLog(log)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

}
