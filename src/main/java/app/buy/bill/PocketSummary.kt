package app.buy.bill

import com.fenbenor.data.UserSync.User

/**
 * Holds either a member's fields copied from a user record, or a placeholder summary built from a
 * count alone.
 */
class PocketSummary {
    var count: Int
    var name: String
    var note: String
    var level: Int
    var tag: String
    var kind: Int

    // kind holds the member uid (0 for a walk-in), count the shop sid; callers read them under
    // these names too.
    val uid get() = kind
    val id get() = kind
    val mid get() = kind
    val memberId get() = kind
    val frequency get() = kind
    val sid get() = count
    val discount get() = count
    // Points are given to members only.
    val integralRate get() = if (kind > 0) 1 else 0

    constructor(user: User) {
        this.kind = user.uid
        this.count = user.sid
        this.level = user.sex
        this.name = user.realName
        this.tag = user.phoneNumber
        this.note = user.unionId
        val role = user.role
        val path = user.headImgUrl
        val aname = user.nickname
    }

    /**
     * Summary without a user: kind and level are 0, and only count comes from the caller.
     */
    constructor(count: Int) {
        kind = 0
        this.count = count
        level = 0
        name = "散客"
        tag = "~"
        note = ""
    }
}
