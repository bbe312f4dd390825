package com.fenbenor.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.dortabex.cashier.application.CApp
import com.fenbenor.extension.toIsoDate
import com.fenbenor.extension.ts
import com.dortabex.cashier.utils.AccountPrefs
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.HttpMethod
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.math.BigDecimal
import java.util.Date
import java.util.Locale

/**
 * 同步用户扩展
 */
object UserSync : Syncable {
    /**
     * Fetches users changed since the newest local user of the store. total is the number of
     * records received, or 0 when the call fails or the reply is not an array.
     */
    override fun sync(sid: Int, completion: (code: Int, msg: String, count: Int) -> Unit) = syncUsers(sid, completion)

    fun syncUsers(sid: Int, completion: (code: Int, info: String, total: Int) -> Unit) {
        val user = CApp.database.userDao.getUser(sid)
        // With no local user this asks from Date(1000): ts() gives 1 - 1000 = -999, earlier than
        // any record, so every user is fetched.
        val at = user?.updateAt?.ts() ?: Date(1000).ts()
        ApiClient.instance.request(HttpMethod.GET, "sync/users", JSONObject(mapOf("at" to at, "sid" to sid.toString()))) { code, info, json ->
            if (code == 0 && json is JSONArray) {
                // Records are written before completion runs, so the callback already sees the
                // updated table.
                processUsers(json)
                completion(code, info, json.length())
            } else {
                completion(code, info, 0)
            }
        }
    }

    /**
     * The first malformed record ends the loop. Records before it stay written, since each one is
     * saved by its own DAO call.
     */
    private fun processUsers(ary: JSONArray) {
        try {
            val userDao = CApp.database.userDao
            for (i in 0 until ary.length()) {
                val u = ary.getJSONObject(i)
                // A missing delete_at and a JSON null both read as "null". Any other value marks
                // the user deleted.
                if (u.optString("delete_at", "null") != "null") {
                    // A missing uid reads as 0, which deleteUser ignores.
                    deleteUser(userDao, u.optInt("uid"))
                    continue
                }
                saveUser(userDao, u)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun deleteUser(dao: UserDao, uid: Int) {
        if (uid > 0) {
            val user = dao.get(uid)
            if (user != null) {
                dao.removeUser(user)
            }
        }
    }

    /**
     * uid, sid, role, sex and privilege_data must be present: getInt throws otherwise and stops
     * processUsers. Missing string fields become "".
     */
    private fun saveUser(dao: UserDao, json: JSONObject) {
        val old = dao.get(json.getInt("uid"))
        var isNew = false
        val user = old ?: User().apply { isNew = true }
        user.run {
            uid = json.getInt("uid")
            sid = json.getInt("sid")
            role = json.getInt("role")
            sex = json.getInt("sex")
            privilegeData = json.getInt("privilege_data")
            realName = json.optString("real_name")
            phoneNumber = json.optString("phone_number")
            unionId = json.optString("unionid")
            nickname = json.optString("nickname")
            headImgUrl = json.optString("headimgurl")
            deviceId = json.optString("device_id")
            val dbl = json.optDouble("arrears", 0.0)
            // Going through the double's string keeps the printed value, so 12.3 stays 12.3
            // instead of its binary expansion.
            arrears = BigDecimal(dbl.toString())
            integral = json.optInt("integral")
            nk = json.optString("nk")
            updateAt = json.optString("update_at")?.toIsoDate()
            // Falls back to the current time only when toIsoDate yields null.
            lastBuyTime = json.optString("last_buy_time")?.toIsoDate() ?: Date()
        }
        if (isNew) {
            dao.updateUser(user)
        } else {
            dao.insertUser(user)
        }
    }

    /**
     * 员工
     */
    @Entity(tableName = "User")
    class User : Serializable {
        /**
         * uid comes from the server and is not generated, so it must be set before any insert.
         */
        @PrimaryKey
        @ColumnInfo(name = "uid")
        var uid: Int = 0
        var role: Int = 3
        @ColumnInfo(name = "real_name")
        var realName: String = ""
        var nickname: String = ""
        var sid: Int = 0
        @ColumnInfo(name = "device_id")
        var deviceId: String = ""
        @ColumnInfo(name = "update_at")
        var updateAt: Date? = null
        @ColumnInfo(name = "privilege_data")
        var privilegeData: Int = 0
        @ColumnInfo(name = "lastBuyTime")
        var lastBuyTime: Date = Date()
        /**
         * Persisted as a Double through Converters.
         */
        var arrears: BigDecimal? = BigDecimal.ZERO
        @ColumnInfo(name = "headimgurl")
        var headImgUrl: String = ""
        @ColumnInfo(name = "unionid")
        var unionId: String = ""// 是否绑定了微信（长度为零表示没有）
        @ColumnInfo(name = "phone_number")
        var phoneNumber: String = ""  // 是否绑定了手机（长度为零表示没有）
        var sex: Int = 0 // 0-未知，1-男，2-女
        var integral: Int = 0
        @ColumnInfo(name = "name_key")
        var nk: String = ""

        // The same fields under the other version's names (no columns of their own).
        val id get() = uid
        var callName: String get() = realName; set(value) { realName = value }
        var phone: String get() = phoneNumber; set(value) { phoneNumber = value }
        val avatar get() = headImgUrl
        /** The WeChat binding (unionId); null when not bound. */
        var wxOpenId: String? get() = unionId.ifEmpty { null }; set(value) { unionId = value ?: "" }
        var subscribeTime: Date? get() = updateAt; set(value) { updateAt = value }

        /**
         * Users are equal when uid matches, whatever the other fields hold.
         */
        override fun equals(other: Any?): Boolean {
            val u = other as? User ?: return false
            return u.uid == uid
        }

        override fun hashCode(): Int {
            return uid
        }

        override fun toString(): String {
            return "{uid:$uid,role:$role,real_name:$realName,phone_number:$phoneNumber,nickname:${nickname},headimgurl:${headImgUrl},sex:${sex},sid:${sid},unionid:${unionId},device_id:${deviceId},update_at:${updateAt},privilege_data:${privilegeData},last_buy_time:${lastBuyTime}}"
        }
    }

    /**
     * Queries on the User table, implemented by UserDao.java. insertUser and updateUser keep the
     * names their callers use: updateUser inserts a new row and insertUser updates an existing one
     * (save picks the right one).
     */
    abstract class UserDao {
        abstract operator fun get(uid: Int): User?

        /**
         * The shop's most recently updated user, the sync cursor.
         */
        abstract fun getUser(sid: Int): User?

        /**
         * Inserts a new row; a uid that already exists makes it throw.
         */
        abstract fun updateUser(user: User)

        /**
         * Employees of a shop (roles 2 and 5).
         */
        abstract fun listUsersByRole(shopId: Int): List<User>

        /**
         * Members of a shop (role 3) whose phone number or name contains keyWord, recent buyers
         * first.
         */
        abstract fun findUsers(sid: Int, keyWord: String): List<User>

        /**
         * Cashiers of a shop (role 4).
         */
        abstract fun listUsersBySid(sid: Int): List<User>

        /**
         * This device's user of the given role in a shop.
         */
        abstract fun findUser(shopId: Int, role: Int, deviceId: String = AccountPrefs.instance.deviceId.lowercase(Locale.getDefault())): User?

        abstract fun countUsers(sid: Int, role: Int): Int

        /**
         * Rows are matched by the primary key uid.
         */
        abstract fun removeUser(user: User)

        /**
         * Updates the row with the user's uid; nothing happens when there is none.
         */
        abstract fun insertUser(user: User)

        /**
         * SUM over no rows is NULL, which the converter turns into zero.
         */
        abstract fun sumArrears(shopId: Int): BigDecimal

        /**
         * Members of a shop bound to WeChat (role 3 with a unionid).
         */
        abstract fun countUsersByRole(shopId: Int): Int

        /**
         * Returns null when no user matches.
         */
        abstract fun findUserByName(phoneNumber: String, role: Int, sid: Int): User?

        /**
         * Inserts the user, or updates the stored row with the same uid.
         */
        fun save(user: User) {
            if (get(user.uid) == null) updateUser(user) else insertUser(user)
        }

        // Names the screens use for the queries above.
        fun delete(user: User) = removeUser(user)
        fun getUserById(shopId: Int, role: Int) = findUser(shopId, role)
        fun findBySid(shopId: Int) = listUsersByRole(shopId)
        fun listByShop(shopId: Int) = listUsersByRole(shopId)
        fun search(sid: Int, keyWord: String) = findUsers(sid, keyWord)
        fun countByRole(sid: Int, role: Int) = countUsers(sid, role)
        fun countMembers(sid: Int, role: Int) = countUsers(sid, role)
        /** The shop's members (role 3), counted. */
        fun count(sid: Int) = countUsers(sid, 3)
        fun countSubscribed(shopId: Int) = countUsersByRole(shopId)
        fun countMembersWithIntegral(sid: Int) = findUsers(sid, "").count { it.integral > 0 }
        fun totalIntegral(sid: Int) = findUsers(sid, "").sumOf { it.integral }
        fun getUnpaidTotal(shopId: Int) = sumArrears(shopId)
    }
}
