/*
 * Shows the profile screen for the member attached to the bill that UserManager holds as current.
 * It draws the member card, lists the member's stored cards in a RecyclerView grouped by kind, and
 * sends taps on to recharge, redeem, card-use or card-management screens. onCreate resets the bill
 * and wires the views. onResume redraws the card and rebuilds `links`, which the anonymous adapter
 * reads by position. `selectedPockets` holds counting or time cards picked for a combined swipe;
 * the next button turns them into bill items. Deletions go through a confirmation dialog, then a
 * server call, then a local database delete.
 */
package com.dortabex.cashier.app.cashier.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.support.v7.widget.CardView
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import com.blankj.utilcode.util.PermissionUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.blankj.utilcode.util.UtilsTransActivity
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.app.analysis.activity.MemberSateListActivity
import com.dortabex.cashier.app.manage.activity.BalanceEditActivity
import com.dortabex.cashier.app.manage.activity.CardRecordActivity
import com.dortabex.cashier.app.manage.activity.EditMemberActivity
import com.dortabex.cashier.app.manage.activity.MemberArrearsActivity
import com.dortabex.cashier.app.manage.activity.MemberImportBalanceActivity
import com.dortabex.cashier.app.shop.model.Link
import com.dortabex.cashier.app.shop.model.ShopCate
import com.dortabex.cashier.app.shop.model.ShopMenu
import com.dortabex.cashier.application.BaseActivity
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.MemberCardSync.MemberCard as MemberPocket
import com.fenbenor.data.ShopRepository as UserManager
import com.fenbenor.extension.colorOf
import com.fenbenor.extension.colorStateListOf
import com.fenbenor.extension.toDateText
import com.fenbenor.extension.toMoneyString
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.dortabex.cashier.utils.ThemeManager
import app.ui.ids.ViewIds
import app.buy.bill.Bill
import app.buy.bill.BuyItem
import app.bluetooth.printer.MemberCardRenderer
import app.shop.menu.state.PrepaidCard
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import java.math.BigDecimal

class MemberRecordActivity : BaseActivity() {

    /**
     * Cards picked for a combined swipe. Only available rows of view type 2 (counting and time
     * cards) add to it. Picking a card whose sellTypeId differs from the last entry clears it
     * first, so every entry shares one sellTypeId. That is why the next button can judge the whole
     * selection from `last()`.
     */
    private val selectedPockets = mutableListOf<MemberPocket>()

    /**
     * Flat backing list for `adapter`, rebuilt from scratch by refreshLinks. Its order is the
     * display order, and every adapter callback indexes it by position.
     */
    private val links: MutableList<Link<out BaseActivity>> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_record)
        // Without a current bill nothing on this screen can be drawn, so the activity backs out
        // before touching any view.
        if (UserManager.currentBill() == null) {
            onBackPressed()
            return
        }
        val bill = UserManager.currentBill()!!
        title = "会员档案"

        if (UserManager.currentBill() == null) {
            DialogUtils.showMessage(this, "参数错误") { _, _ -> onBackPressed() }
        } else {
            intent.putExtra("title", title.toString())
            // bindMemberCard resets the bill before wiring, so items or a locked state left over
            // from an earlier flow do not carry into this screen.
            bindMemberCard(bill)
        }
    }

    /**
     * Item ids 1 to 4 here must match the branches in onOptionsItemSelected. The delete entry goes
     * into a separate group and is added only when the current shop's role is 1.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {

        menu?.add(0, 1, 0, "导入结余")
        menu?.add(0, 2, 1, "消费账单")
        menu?.add(0, 3, 2, "欠还款账单")
        if (UserManager.currentShop()!!.role == 1) menu?.add(1, 4, 2, "删除会员档案")


        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        // Ids 1 to 3 open list screens with a scene transition. Id 4 only shows a confirmation
        // dialog, and the actual delete happens in deleteMemberConfirmed.
        when (item?.itemId) {
            1 -> startActivity(
                Intent(this, MemberImportBalanceActivity::class.java)
                , ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
            2 -> startActivity(
                Intent(this, MemberSateListActivity::class.java)
                , ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
            3 -> startActivity(
                Intent(this, MemberArrearsActivity::class.java)
                , ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
            )
            4 -> showDeleteMemberDialog()
            else -> return super.onOptionsItemSelected(item)
        }

        return true
    }

    /**
     * Runs after onCreate and again on each return to this screen, so edits or purchases made in
     * the screens opened from here show up on the card and in the list. refreshLinks first fills
     * the list here; the adapter is already attached by bindMemberCard.
     */
    override fun onResume() {
        super.onResume()
        MemberCardRenderer.bindMemberInfo(findCachedView(ViewIds.member_record_card) as CardView,
            UserManager.currentBill()?.member!!)
        MemberCardRenderer.bindMemberCard(findCachedView(ViewIds.member_record_card) as CardView,
            UserManager.currentBill()!!)

        refreshLinks()
    }

    /**
     * Deletes the pocket that showPocketMenu stored as UserManager's current pocket. A local
     * change happens only when the server reports code 0: the card is removed from the Room table,
     * and any selection entry with the same mpid is dropped. Matching by mpid rather than by
     * object keeps the next button from swiping a deleted card. Any other code shows the server's
     * text and leaves everything unchanged.
     */
    private fun deleteCardConfirmed() {
        val pd = KProgressHUD(this)
        pd.show()
        val params = mapOf("mpid" to UserManager.currentPocket()!!.mpid.toString())
        ApiClient.delete("member_pocket", params) { code, text, _ ->
            pd.dismiss()

            if (code == 0) {
                CApp.database.memberCardDao().delete(UserManager.currentPocket()!!)
                selectedPockets.removeAll { it.mpid == UserManager.currentPocket()!!.mpid }
                refreshLinks()
                DialogUtils.showSuccess(this)
            } else {
                DialogUtils.showMessage(this, text)
            }
        }
    }

    /**
     * The member is captured in `c` before the request, so the callback deletes the same record
     * that was sent. On success it also finishes any open MemberDetailActivity and, once the
     * success dialog closes, leaves this screen.
     */
    private fun deleteMemberConfirmed() {
        val pd = KProgressHUD(this)
        pd.show()
        val c = UserManager.currentBill()!!.member!!
        val params = mapOf("uid" to c.uid.toString())
        ApiClient.delete("user", params) { code, text, _ ->
            pd.dismiss()

            if (code == 0) {
                CApp.database.userDao().delete(c)
                finishActivities(arrayOf(MemberDetailActivity::class.java))
                DialogUtils.showSuccess(this) {
                    onBackPressed()
                }
            } else {
                DialogUtils.showMessage(this, text)
            }
        }
    }

    /**
     * Button colours are set after `show()` because AlertDialog creates its buttons only when
     * shown, and getButton returns null before that.
     */
    private fun showDeleteCardDialog() {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle("警告").setMessage("删除后，此卡片上的【结余】和【消费记录】也会一并删除，无法恢复！确定删除么？")
            .setNegativeButton("以后再说", null)
            .setPositiveButton("确定并删除") { dialog, which -> deleteCardConfirmed() }
            .show()
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorOf(R.color.warnColor))
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorOf(R.color.muted))
    }

    /**
     * Same dialog pattern as the card delete, but it confirms removal of the whole member record.
     */
    private fun showDeleteMemberDialog() {
        val alertDialog = AlertDialog.Builder(this)
            .setTitle("确定删除此会员档案吗？").setMessage("将连同此会员名下的所有会员卡、次卡等结余一并删除，不可恢复！确定删除么？")
            .setNegativeButton("以后再说", null)
            .setPositiveButton("确定并删除") { dialog, which -> deleteMemberConfirmed() }
            .show()
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorOf(R.color.warnColor))
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorOf(R.color.muted))

    }

    /**
     * Builds the rows in a fixed order: discount, special-price, cash-back and prerogative cards
     * (each showing its money balance or an expired mark), counting cards (remaining uses), time
     * cards (expiry date), integral cards (points), then a spacer and the dial row. A section
     * header is added only when that section has cards. For example, one discount card plus one
     * counting card gives six rows: header, card, header, card, spacer, dial.
     */
    private fun refreshLinks() {
        this.links.clear()
        val user = UserManager.currentBill()!!.member!!
        val uid = user.uid

        var tmpCate = ShopCate.DiscountCard
        var members = CApp.database.memberCardDao().listByCate(uid, tmpCate.id)
        // 折扣卡

        if (members.isNotEmpty()) {
            links.add(Link("", tmpCate.title, ""))
            members.forEach {
                var text = it.cardName + (if (it.isExpired()) {
                    "(已过期)"
                } else {
                    "(${it.moneyBalance!!.toMoneyString()})"
                })

                // The type_member_card icon is neither check nor check_alt, so this is a
                // view-type-1 row. Its MemberPocket tag makes a tap go to openPocketAction.
                links.add(Link(R.mipmap.type_member_card, text, "点击充值、划卡", it))
            }
        }

        // 特价卡

        tmpCate = ShopCate.SpecialPriceCard
        // Same row shape as the discount section, reusing `tmpCate` and `members` for the next
        // category.
        members = CApp.database.memberCardDao().listByCate(uid, tmpCate.id)


        if (members.isNotEmpty()) {
            links.add(Link("", tmpCate.title, ""))
            members.forEach {
                var text = it.cardName + (if (it.isExpired()) {
                    "(已过期)"
                } else {
                    "(${it.moneyBalance!!.toMoneyString()})"
                })

                links.add(Link(R.mipmap.type_member_card, text, "点击充值、划卡", it))
            }
        }

        // 返现卡
        tmpCate = ShopCate.CashBackCard
        members = CApp.database.memberCardDao().listByCate(uid, tmpCate.id)


        if (members.isNotEmpty()) {
            links.add(Link("", tmpCate.title, ""))
            members.forEach {
                var text = it.cardName + (if (it.isExpired()) {
                    "(已过期)"
                } else {
                    "(${it.moneyBalance!!.toMoneyString()})"
                })
                links.add(Link(R.mipmap.type_member_card, text, "点击充值、划卡", it))
            }
        }

        // 特权卡
        tmpCate = ShopCate.PrerogativeCard
        members = CApp.database.memberCardDao().listByCate(uid, tmpCate.id)

        if (members.isNotEmpty()) {
            links.add(Link("", tmpCate.title, ""))
            members.forEach {
                var text = it.cardName + (if (it.isExpired()) {
                    "(已过期)"
                } else {
                    "(${it.moneyBalance!!.toMoneyString()})"
                })
                // Only the detail text differs from the three money-card sections above.
                links.add(Link(R.mipmap.type_member_card, text, "点击使用", it))
            }
        }

        // 计次卡
        members = CApp.database.memberCardDao().listCountingCards(uid)
        if (members.isNotEmpty()) {
            links.add(Link("", "次卡", ""))
            members.forEach {
                val text = it.cardName + (if (it.isExpired()) {
                    "(已过期)"
                } else {
                    "(${it.frequencyBalance})"
                })
                // The check_alt icon makes this a selectable view-type-2 row. An available card
                // invites selection; any other card invites management through the pop-up menu.
                links.add(Link(R.mipmap.check_alt, text, if (it.isAvailable()) "点击选择" else "点击管理", it))
            }
        }

        // 时段卡
        members = CApp.database.memberCardDao().listTimeCards(uid)
        if (members.isNotEmpty()) {
            links.add(Link("", "时段卡", ""))
            members.forEach {
                val text = it.cardName + (if (it.isExpired()) {
                    "(已过期)"
                } else {
                    "(${it.expireAt.toDateText()})"
                })
                // Time cards show their expiry date instead of a count, and they follow the same
                // selectable rules as counting cards.
                links.add(Link(R.mipmap.check_alt, text, if (it.isAvailable()) "点击选择" else "点击管理", it))
            }
        }

        // Integral cards have no expiry check. With the balance icon they are type-1 rows, and a
        // tap reaches the redeem branch of openPocketAction.
        members = CApp.database.memberCardDao().listIntegralCards(uid)
        if (members.isNotEmpty()) {
            links.add(Link("", "积分", ""))
            members.forEach {
                val text = it.cardName + ("(${it.integral})")
                links.add(Link(R.mipmap.balance, text, "点击兑换", it))
            }
        }

        // A row shaped like the section headers with empty text, used as a spacer before the dial
        // row.
        links.add(Link("", "", ""))
        // Because it is always last, this is the row onBindViewHolder checks against the member's
        // arrears when colouring or clearing the detail text.
        links.add(Link(R.drawable.ic_call_black_24dp, "拨打电话", onDialClick))


        // The whole list was replaced, so a full rebind is used rather than item-level updates.
        adapter.notifyDataSetChanged()
    }

    /**
     * Empties and unlocks the shared bill so this screen starts a new purchase flow before any
     * card or list is wired.
     */
    private fun bindMemberCard(bill: Bill) {
        bill.reset()
        bill.clear()
        bill.locked = false

        MemberCardRenderer.bindMemberInfo(findCachedView(ViewIds.member_record_card) as CardView,
            bill.member!!)
        MemberCardRenderer.bindMemberCard(findCachedView(ViewIds.member_record_card) as CardView,
            bill)

        // Edit member
        findCachedView(ViewIds.member_record_card)!!.setOnClickListener {
            startActivity(Intent(this, EditMemberActivity::class.java),
                ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
        }

        // 会员卡列表
        (findCachedView(ViewIds.member_record_list) as RecyclerView).layoutManager = LinearLayoutManager(this)
        (findCachedView(ViewIds.member_record_list) as RecyclerView).adapter = adapter


        (findCachedView(ViewIds.member_record_next_btn) as Button).text = "开卡或单买"
        (findCachedView(ViewIds.member_record_next_btn) as Button).setOnClickListener {
            // With nothing selected, the button opens ChooseBuyTypeActivity. Otherwise one BuyItem
            // is built per selected pocket, and the bill's pocket is cleared because the payment
            // comes from these swiped cards rather than a single stored-value card.
            if (selectedPockets.size == 0) {
                val intent =
                    Intent(this, ChooseBuyTypeActivity::class.java)
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this,
                    findCachedView(ViewIds.member_record_card), "member").toBundle())
            } else {

                UserManager.currentBill()!!.pocket = null
                UserManager.currentBill()!!.items = (selectedPockets.map {
                    BuyItem(UserManager.currentShop()!!.sid,
                        it.mpid,
                        it.cardName,
                        it.frequency,
                        if (it.sellTypeId == ShopCate.CountingCard.id) ShopCate.UseCountingCard.id
                        else ShopCate.UseTimeCard.id,
                        BigDecimal.ZERO,
                        it.frequencyBalance,
                        BigDecimal(10),
                        0,
                        it.expireAt)
                }.toMutableList())

                // 计时卡划卡后选择水牌开始消费
                if (selectedPockets.last().sellTypeId == ShopCate.TimeCard.id) {
                    // Time cards use the UseTimeCard category. If userDao lists any record for the
                    // current shop, WaiterActivity opens; otherwise the bill is submitted at once.
                    UserManager.currentBill()!!.shopCate = ShopCate.UseTimeCard
                    if (CApp.database.userDao().listByShop(UserManager.currentShop()!!.sid).isNotEmpty()) {

                        val intent = Intent(
                            this,
                            WaiterActivity::class.java
                        )
                        startActivity(
                            intent, ActivityOptions.makeSceneTransitionAnimation(
                                this, findCachedView(ViewIds.member_record_card), "member"
                            ).toBundle()
                        )
                    } else {
                        UserManager.currentBill()!!.submit(this)
                    }
                } else {
                    // Any other selection is made of counting cards, because mixed kinds are
                    // cleared on selection, and it continues to DiscountActivity.
                    UserManager.currentBill()!!.shopCate = ShopCate.UseCountingCard
                    val intent = Intent(
                        this,
                        DiscountActivity::class.java
                    )
                    startActivity(
                        intent, ActivityOptions.makeSceneTransitionAnimation(
                            this, findCachedView(ViewIds.member_record_card), "member"
                        ).toBundle()
                    )
                }

            }

        }
    }

    /**
     * Asks for the PHONE permission group and reports true from onGranted or false from onDenied.
     * The rationale listener always re-asks. Only when some permission is denied permanently does
     * a dialog appear that points the user to the app's settings page.
     */
    private fun requestCallPermission(onResult: (ok: Boolean) -> Unit) {
        val permissionUtils = PermissionUtils.permission(Manifest.permission_group.PHONE)
        permissionUtils.rationale(PermissionGrantAllListener)
        permissionUtils.callback(object : PermissionUtils.FullCallback {
            override fun onGranted(permissionsRequestAllow: MutableList<String>) {
                onResult(true)
            }

            override fun onDenied(permissionsDeniedForever: MutableList<String>,
                permissionsDenied: MutableList<String>) {
                onResult(false)

                if (permissionsDeniedForever != null && permissionsDeniedForever.isNotEmpty()) {// 权限被永久拒绝时引导去设置
                    val dialog = android.support.v7.app.AlertDialog.Builder(this@MemberRecordActivity)
                        .setMessage("此功能需要您手机的拨号权限！")
                        .setPositiveButton("前往设置", OpenSettingsClickListener).setNegativeButton("取消", null).show()
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(colorOf(R.color.okColor))
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(colorOf(R.color.muted))
                }
            }

        })
        permissionUtils.request()
    }

    /**
     * Created when the activity object is built, so it already exists when refreshLinks puts it
     * into the dial row. It opens the dialer with a tel: URI built from the current member's
     * phoneNumber.
     */
    private val onDialClick = {
        LogUtils.d("click")
        requestCallPermission { _ ->
            LogUtils.d("ok")
            val intent = Intent(Intent.ACTION_DIAL)
            intent.data =
                Uri.parse("tel:" + UserManager.currentBill()!!.member?.phoneNumber)
            startActivity(intent);
        }
    }

    /**
     * Serves three row kinds over `links`: 0 is a section header, 1 is a tappable link and 2 is a
     * selectable card.
     */
    private val adapter = object : MessageRecyclerAdapter() {
        override fun getItemCount(): Int {
            return links.size
        }

        // The check and check_alt icons mark selectable card rows. Otherwise a null icon means
        // header and anything else means link.
        override fun getItemViewType(position: Int): Int {
            when (links[position].icon) {
                R.mipmap.check -> return 2
                R.mipmap.check_alt -> return 2
            }

            return if (links[position].icon == null) {
                0
            } else {
                1
            }
        }

        // The value Android passes here is the view type, despite the parameter's name. Type 0
        // inflates the section layout, and types 1 and 2 share cell_link.
        override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): MessageViewHolder {
            if (position == 0) {
                val view = LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.cell_section, viewGroup, false)
                return MessageViewHolder(view)
            } else {
                val view =
                    LayoutInflater.from(viewGroup.context).inflate(R.layout.cell_link, viewGroup, false)
                return MessageViewHolder(view)
            }
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(vh: MessageViewHolder, position: Int) {
            if (vh.itemViewType == 1) {
                val link = links[position]
                // Type-1 rows always carry an icon, because a null icon maps to type 0 in
                // getItemViewType.
                vh.itemView.findViewById<ImageView>(R.id.cell_link_icon).setImageResource(link.icon!!)
                vh.itemView.findViewById<ImageView>(R.id.cell_link_icon)
                    .setImageTintList(colorStateListOf(ThemeManager.themeColor()))
                vh.itemView.findViewById<TextView>(R.id.cell_link_title).text = link.title
                vh.itemView.findViewById<TextView>(R.id.cell_link_detail).text = link.detail
                vh.itemView.findViewById<TextView>(R.id.cell_link_detail).setTextColor(
                    colorOf(ThemeManager.themeColor()))

                // The last row is the dial row. Its detail is coloured as a warning when the
                // member's arrears are above zero and is blanked otherwise, for example with
                // arrears of 0.00.
                if (position == links.size - 1) {
                    if (UserManager.currentBill()!!.member!!.arrears!!
                            .toDouble() > 0
                    ) {
                        vh.itemView.findViewById<TextView>(R.id.cell_link_detail)
                            .setTextColor(colorOf(R.color.warnColor))
                    } else {
                        vh.itemView.findViewById<TextView>(R.id.cell_link_detail).text = ""
                    }
                }

                // Click targets are checked in order: a target activity first, then a MemberPocket
                // tag, then a plain action such as onDialClick.
                vh.itemView.setOnClickListener {
                    if (link.activityClass != null) {
                        startActivity(Intent(this@MemberRecordActivity, link.activityClass!!),
                            ActivityOptionsCompat.makeSceneTransitionAnimation(this@MemberRecordActivity).toBundle())
                    } else if (link.tag is MemberPocket) {
                        openPocketAction(link.tag as MemberPocket)
                    } else if (link.action != null) {
                        link.action!!()
                    }
                }
            } else if (vh.itemViewType == 2) {
                val link = links[position]
                val ivIcon = vh.itemView.findViewById<ImageView>(R.id.cell_link_icon)
                val tvTitle = vh.itemView.findViewById<TextView>(R.id.cell_link_title)
                val tvDetail = vh.itemView.findViewById<TextView>(R.id.cell_link_detail)
                val ivLinkIcon = vh.itemView.findViewById<ImageView>(R.id.cell_link_link_icon)
                // Every type-2 row is built in refreshLinks with its MemberPocket as the tag, so
                // this cast holds for rows from that list.
                val pocket = link.tag as MemberPocket
                ivLinkIcon.setImageTintList(colorStateListOf(R.color.white))
                ivIcon.setImageResource(link.icon!!)
                // The tint shows whether the card can be picked; unavailable cards are muted.
                ivIcon.setImageTintList(colorStateListOf(if (pocket.isAvailable()) ThemeManager.themeColor() else R.color.muted))
                tvTitle.text = link.title
                tvDetail.text = link.detail
                tvDetail.setTextColor(colorOf(ThemeManager.themeColor()))

                // Replaces the icon set just above with a checked or unchecked mark. Membership
                // uses MemberPocket equality, unlike the mpid match used after a delete.
                if (selectedPockets.contains(pocket)) {
                    ivIcon.setImageResource(R.mipmap.check)
                } else {
                    ivIcon.setImageResource(R.mipmap.check_alt)
                }

                // An available card toggles in the selection. An unavailable card opens the
                // management menu instead, after storing it as UserManager's current pocket for
                // that menu's actions.
                if (pocket.isAvailable()) {
                    vh.itemView.setOnClickListener {
                        // 只有同一类别的卡可以多选，选了其他类别的卡会清空已选
                        if (selectedPockets.size > 0) {
                            if (selectedPockets.last().sellTypeId != pocket.sellTypeId) {
                                selectedPockets.clear()
                            }
                        }

                        if (!selectedPockets.contains(pocket)) {
                            selectedPockets.add(pocket)
                        } else {
                            selectedPockets.remove(pocket)
                        }
                        // Rebinds every row so the check marks and the next button's label follow
                        // the new selection.
                        notifyDataSetChanged()
                    }
                } else {
                    vh.itemView.setOnClickListener { v ->
                        UserManager.setCurrentPocket(pocket)
                        showPocketMenu(v)
                    }
                }

                (findCachedView(ViewIds.member_record_next_btn) as Button).text =
                    if (selectedPockets.isEmpty()) "开卡或单买" else "划卡"

                // A long press opens the management menu for any card, available or not, and
                // returns true so the tap listener does not fire as well.
                vh.itemView.setOnLongClickListener { v ->
                    UserManager.setCurrentPocket(pocket)
                    showPocketMenu(v)
                    true
                }
            } else {
                val link = links[position]
                vh.itemView.findViewById<TextView>(R.id.cell_section_title).text = link.title
            }
        }

    }


    /**
     * Opens this app's system details page so the user can grant a permission that was denied
     * permanently.
     */
    private object OpenSettingsClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            PermissionUtils.launchAppDetailsSettings()
        }
    }

    /**
     * Always lets the permission request run again after the rationale step, without showing any
     * explanation.
     */
    private object PermissionGrantAllListener : PermissionUtils.OnRationaleListener {
        override fun rationale(activity: UtilsTransActivity, grantor: PermissionUtils.OnRationaleListener.ShouldRequest) {
            grantor!!.again(true)
        }

    }

    /**
     * Money cards (anything but integral) become the bill's pocket and its PrepaidCard pay
     * channel. The pay channel is also shared through ShopMenu.currentDebitCard before
     * DebitCardBuyActivity opens. Any exception while setting up the pay channel is shown as a
     * toast and nothing opens.
     */
    private fun openPocketAction(pocket: MemberPocket) {
        if (pocket.sellTypeId != ShopCate.IntegralCard.id) {
            try {
                UserManager.currentBill()!!.pocket = pocket
                UserManager.currentBill()!!.payChannel = PrepaidCard(pocket)
                ShopMenu.currentDebitCard = UserManager.currentBill()!!.payChannel
                UserManager.currentBill()!!.shopCate = ShopCate.UseCountingCard
                this.startActivity(Intent(this, DebitCardBuyActivity::class.java),
                ActivityOptions.makeSceneTransitionAnimation(this,findCachedView(ViewIds.member_record_card), "member").toBundle())
            } catch (e: Exception) {
                ToastUtils.showShort(e.message)
            }
        } else if (pocket.sellTypeId == ShopCate.IntegralCard.id) {
            // Redeeming starts from an empty item list, with the integral card as the pocket and
            // Redeem as the category.
            UserManager.currentBill()!!.pocket = pocket
            UserManager.currentBill()!!.items.clear()
            UserManager.currentBill()!!.shopCate = ShopCate.Redeem
            this.startActivity(Intent(this, RedeemActivity::class.java),
                ActivityOptions.makeSceneTransitionAnimation(this, findCachedView(ViewIds.member_record_card), "member").toBundle())
        }
    }

    /**
     * Depends on the caller having just set UserManager's current pocket, because the edit and
     * delete actions read it. The delete entry appears only for shop role 1, matching the options
     * menu.
     */
    private fun showPocketMenu(v: View) {
        val popupMenu = PopupMenu(v.context, v)
        popupMenu.menu.add(0, 1, 0, "消费记录")
        popupMenu.menu.add(0, 2, 0, "修改")
        if (UserManager.currentShop()!!.role == 1) popupMenu.menu.add(0, 3, 0, "删除")

        popupMenu.setOnMenuItemClickListener { menu ->
            when (menu.itemId) {
                1 -> startActivity(Intent(this, CardRecordActivity::class.java), ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle())
                // The edit screen gets the pocket itself as the "member_pocket" extra.
                2 -> startActivity(
                    Intent(
                        this,
                        BalanceEditActivity::class.java
                    ).putExtra(
                        "member_pocket", UserManager.currentPocket()!!
                    ), ActivityOptionsCompat.makeSceneTransitionAnimation(this).toBundle()
                )
                3 -> {

                    showDeleteCardDialog()
                }
            }

            true

        }
        popupMenu.show()
    }

    /**
     * Lazily created map from view id to view, filled by findCachedView.
     */
    private var viewCache: HashMap<Int, View>? = null

    /**
     * Creates the map on first use, then returns cached views. A missing view is stored as null
     * but looked up again on the next call, because the cache read cannot tell a stored null from
     * an absent key. Cached views stay valid because the content view is set once in onCreate.
     */
    fun findCachedView(id: Int): View? {
        val cache = viewCache ?: HashMap()
        viewCache = cache
        var result = cache[id]
        if (result == null) {
            result = findViewById(id)
            cache[id] = result
        }

        return result
    }
}
