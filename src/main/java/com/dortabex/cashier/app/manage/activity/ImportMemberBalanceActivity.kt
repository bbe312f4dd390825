/*
 * Collects the fields of one member card, shows them as editable rows, and posts them to the
 * "member_pocket" endpoint. onCreate reads the current session and the CardType passed in the
 * "cate" intent extra. It then seeds memberCard with the account, card type, shop and a default
 * validity, and calls rebuildItems. Each row's click opens a prompt whose callback checks the
 * input, writes it into memberCard and calls rebuildItems again, so the list always mirrors
 * memberCard. The submit button runs submitImport, which posts the card as JSON, stores the
 * returned uuid on the session and then runs startSync, whose success dialog leaves the screen.
 */
package com.dortabex.cashier.app.manage.activity

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import cc.ServiceConfig
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.extension.setEnabledStyle
import kd.SessionManager.Checkout as Account
import eb.SwitchItem
import com.dortabex.cashier.application.BaseActivity
import kd.SessionManager
import ld.ImportMemberBalanceBinding
import od.BalanceItemRow
import od.ItemAdapter
import od.SpacerItem
import org.json.JSONObject
import rd.ApiJson
import rd.ApiRequest
import rd.DialogHelper
import rd.LocalDataSync
import session.AppSession
import card.CardType
import java.util.ArrayList
import java.util.Date

class ImportMemberBalanceActivity : BaseActivity() {
    /**
     * Set in onCreate; while it is null, rebuildItems returns without adding any rows.
     */
    private var shop: Account? = null;
    private var shopCate: CardType = CardType.DiscountCard
    /**
     * One mutable card model shared by every prompt callback and by submitImport. onCreate
     * replaces the placeholder values for accountInfo, cardType, validityMonths and shopId.
     */
    private var memberCard: ServiceConfig.MemberConfig =
        ServiceConfig.MemberConfig(
                "",
                0.0,
                0.0,
                Date(),
                0,
                0,
                0,
            AppSession.current().user().id(),
            AppSession.current().user().id(),
            0,
            "",
            ArrayList()
        )
    private lateinit var binding: ImportMemberBalanceBinding;
    private val adapter: ItemAdapter = ItemAdapter()


    /**
     * Sets the "isNeedSync" preference and calls LocalDataSync.sync. It then starts a thread named
     * "sync" that posts showImportSuccess to the main looper, because Android dialogs must be
     * shown on the UI thread.
     */
    private fun startSync() {

        val _sp = CApp.preferences()
        val edit = _sp.edit()
        edit.putBoolean("isNeedSync", true)
        edit.apply()
        LocalDataSync.sync()
        (Thread({
            val handler = Handler(Looper.getMainLooper())
            handler.post { showImportSuccess() }
        }, "sync")).start()
    }

    private fun showImportSuccess() {
        // The callback passed to showSuccess calls onBackPressed, which leaves this screen after
        // the import.
        DialogHelper.showSuccess(this, "导入成功", 3000) {
            this@ImportMemberBalanceActivity.onBackPressed()
        }
    }


    private fun submitImport() {
        // A blank name is rejected first, then a validityMonths of zero or less. Either case
        // returns before the progress HUD appears, so no request is sent. Time cards start at 0
        // months, so the user must set a validity before a time card can be submitted.
        if (memberCard.name.isBlank()) {
            DialogHelper.toast("名称未填写")
            return;
        }
        if (memberCard.validityMonths <= 0) {
            DialogHelper.toast("有效期不正确")
            return;
        }
        val hud = KProgressHUD.create(this).show();

        ApiRequest("member_pocket").post(
            ApiJson.encode(
                ServiceConfig.MemberConfig.serializer(),
                memberCard
            )
        ) { str ->
            hud.dismiss()
            // A null response only dismisses the HUD. Inside runCatching, a missing session or
            // malformed JSON becomes a toast. A body without "uuid" stores an empty string. For
            // example, {"uuid":"abc"} leads to setUuid("abc") and then startSync.
            if (str != null) {
               runCatching {
                    val _shop = SessionManager.current()!!
                    val uuid= JSONObject(str).optString("uuid", "")
                   _shop.setUuid(uuid)
                   startSync()
                }.onFailure {
                    DialogHelper.toast(it.localizedMessage)
                }

            }
        }
    }


    private fun onSubmitClick(view: View) {
        submitImport()
    }


    // Edits the validity period in months
    private fun openProjectTimesEdit(
        content: String
    ) {
        // The callback accepts a number whose integer part is 1 through 120: 12.7 is stored as 12.
        // Zero or 121 shows an alert and leaves memberCard unchanged. Both the counting-card and
        // time-card validity rows use this prompt.
        DialogHelper.promptNumber(
            this,
            content,
            "0～121之间"
        ) { balance ->
            if (balance.toInt() in 1..120) {
                memberCard.validityMonths = balance.toInt()
                rebuildItems()
            } else {
                DialogHelper.alert(this, "次数不合理")
            }
        }
    }

    /**
     * Clears and refills the whole list from memberCard: a spacer, the shop switch row and a
     * spacer, then rows chosen by memberCard.cardType, then a trailing spacer of height 66.0f.
     * Other card types, such as DiscountCard, get only the header rows and the trailing spacer.
     */
    private fun rebuildItems() {
        val shop = shop ?: return
        adapter.clear()
        adapter.add(SpacerItem().build())
        adapter.add(SwitchItem(this, shop).build())
        adapter.add(SpacerItem().build())

        // A counting card shows name, remaining count and validity. A name that is still blank, or
        // a remainingCount of 0, is shown as the fill-in placeholder.
        if (memberCard.cardType == CardType.CountingCard.id()) {

            adapter.add(
                BalanceItemRow(
                    "项目名称",
                    (if (memberCard.name.isBlank()) "填写" else memberCard.name)
                ).onClick { view ->
                    openProjectNameEdit(view)
                }.build()
            )

            adapter.add(
                BalanceItemRow(
                    "项目剩余次数", if (memberCard.remainingCount!=0) memberCard.remainingCount.toString() + "次"
                    else "填写"
                ).onClick {

                    openRemainingCountEdit(it)

                }.build()
            )

                adapter.add(
                    BalanceItemRow(
                        "有效期", memberCard.validityMonths.toString() + "个月"
                    ).onClick {
                        onValidityClick(
                            it
                        )
                    }.build()
                )

        } else if (memberCard.cardType == CardType.TimeCard.id()) {


            // A time card shows only name and validity rows, each preceded by a spacer.
            adapter.add(SpacerItem().build())
            adapter.add(
                BalanceItemRow(
                    "时段卡名称",
                    (if (memberCard.name.isBlank()) "填写" else memberCard.name)
                ).onClick { view ->
                    openTimeCardNameEdit(view)
                }.build()
            )

            adapter.add(SpacerItem().build())
            adapter.add(
                BalanceItemRow(
                    "有效期", memberCard.validityMonths.toString() + "个月"
                ).onClick {
                    onTimeCardValidityClick(
                        it
                    )
                }.build()
            )
        }

        adapter.add(SpacerItem(" ").height(66.0f).build())
        adapter.notifyDataSetChanged();
    }


    private fun openProjectNameEdit(view: View) {
        // Accepts names of 1 to 10 characters. Anything else shows an alert and keeps the old
        // name.
        DialogHelper.promptText(
            this,
            "项目名称",
            "1~10个字之间"
        ) { newName ->
            if (newName.length in 1..10) {
                memberCard.name = newName
                rebuildItems()
            } else {
                DialogHelper.alert(this, "项目名称字数越界")
            }
        }
    }

    private fun openRemainingCountEdit(view: View) {
        // Values strictly between 0 and 999 pass. toInt then drops any fraction before the value
        // is stored.
        DialogHelper.promptNumber(
            this,
            "项目剩余次数",
            "0~999之间"
        ) { count ->
            if (count > 0.0 && count < 999.0) {
                memberCard.remainingCount = count.toInt()
                rebuildItems()
            } else {
                DialogHelper.alert(this, "次数越界")
            }
        }
    }

    private fun onValidityClick(view: View) {
        openProjectTimesEdit("填写有效期月数")

    }


    /**
     * Uses the same 1 to 10 character rule as the project name and writes the same memberCard.name
     * field.
     */
    private fun openTimeCardNameEdit(view: View) {
        DialogHelper.promptText(
            this,
            "时段卡名称",
            "1~10个字之间"
        ) { newName ->
            if (newName.length in 1..10) {
                memberCard.name = newName
                rebuildItems()
            } else {
                DialogHelper.alert(this, "时段卡名称字数越界")
            }
        }
    }

    private fun onTimeCardValidityClick(view: View) {
        openProjectTimesEdit(
            "填写有效期月数"
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ImportMemberBalanceBinding.inflate(layoutInflater)
        setContentView(binding.root)

        shop = SessionManager.current()
        // The extra must be a CardType. Its id becomes memberCard.cardType, which decides the rows
        // rebuildItems shows, and its title forms the screen title.
        shopCate = intent.getSerializableExtra("cate") as CardType;

        // The session is checked here, before shop!!.details() below dereferences it.
        if (shop == null) { // 如果获取不到会话
            finish() // 结束活动
            return
        }
        title = "导入" + shopCate.title();
        intent.putExtra("title", title)
        val shopInfo = shop!!.details()!!

        memberCard.accountInfo = shopInfo.id()
        memberCard.cardType = shopCate.id();
        // Time cards start at 0 months, which submitImport rejects until the user sets a value.
        // All other types default to 12.
        memberCard.validityMonths =
            if (memberCard.cardType == CardType.TimeCard.id()) {
                0
            } else {
                12
            }
        memberCard.shopId = AppSession.current().shop().id();


        // The adapter is attached to the RecyclerView before the first rebuildItems call fills it.
        adapter.attachTo(binding.recyclerButtonRecycler)


        binding.recyclerButtonButton.apply {
            setEnabledStyle(true)
            text = "导入"
            setOnClickListener { view ->
                onSubmitClick(view)
            }
        }


        rebuildItems()

    }
}
