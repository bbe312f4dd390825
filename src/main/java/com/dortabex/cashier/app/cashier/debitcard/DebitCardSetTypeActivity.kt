/*
 * Lets the user choose which card types a service accepts for swiped-card spending, by editing the
 * ServiceConfig passed in the "svc" extra. onCreate reads that config and puts it back on the
 * result intent. It then attaches the adapter and calls populateItems, which builds one switch row
 * per offered type. Each switch shows whether its type is in service.cardTypes(). Through
 * onCheckedChanged, a switch adds or removes its type there, but it refuses to remove the last
 * entry.
 */
package com.dortabex.cashier.app.cashier.debitcard

import android.os.Bundle
import android.widget.CompoundButton
import com.dortabex.cashier.application.BaseActivity
import card.CardType
import card.CardTypeChecker
import com.blankj.utilcode.util.LogUtils
import ld.ActivityAccountSettingBinding
import rd.DialogHelper
import widgets.ListItemBuilder
import od.ItemAdapter
import od.SpacerItem
import cc.ServiceConfig

class DebitCardSetTypeActivity : BaseActivity() {
    private lateinit var binding: ActivityAccountSettingBinding
    private lateinit var service: ServiceConfig
    private val adapter = ItemAdapter();

    private fun populateItems() {
        adapter.clear()
        adapter.add(
            SpacerItem("开启 允许划卡消费/关闭 禁止划卡消费").build()
        )

        // The "full" extra chooses four types instead of two. CardTypeChecker.isAvailable then
        // drops any type that is not available, so the list can come out shorter, or even empty,
        // which leaves only the two spacers.
        val types =
            (if (intent.getBooleanExtra("full", false)) listOf(
                CardType.Project,
                CardType.CountingCard,
                CardType.TimeCard,
                CardType.Product
            ) else listOf(
                CardType.Project,
                CardType.Product,
            )).filter { CardTypeChecker.isAvailable(it) }
        for (type in types) {
            adapter.add(
                ListItemBuilder()
                    .onBind { ids ->
                        ids.switchView().isEnabled = type != CardType.Project
                        // 不可用时设为不可点击
                        ids.rootView().isClickable = type != CardType.Project
                        ids.titleView().text = type.label()

                        // 先移除监听，避免设置选中状态时触发回调
                        ids.switchView().setOnCheckedChangeListener(null)
                        // Example: if cardTypes() holds Project and Product, both of those
                        // switches start on and any other offered type starts off.
                        ids.switchView().isChecked = service.cardTypes().contains(type)
                        ids.switchView().text = if (ids.switchView().isChecked) "开启" else "关闭"
                        ids.switchView().setOnCheckedChangeListener { btn, isChecked ->
                            onCheckedChanged(type, btn, isChecked)
                        }
                        LogUtils.i(ids.rootView().isClickable)
                    }
                    .build()
            )
        }

        adapter.add(SpacerItem(" ").height(66f).build())

        adapter.notifyChanged()
    }

    private fun onCheckedChanged(it: CardType, btn: CompoundButton, isChecked: Boolean) {
        btn.text = if (isChecked) "开启" else "关闭"
        if (isChecked) service.cardTypes().add(it)
        else {
            // Unchecking the only remaining type is refused: the switch is turned back on and a
            // toast is shown, so this screen cannot empty cardTypes().
            if (service.cardTypes().size == 1) {
                btn.isChecked = true
                btn.text = "开启"
                DialogHelper.showToast(this, "至少选一项")
            } else service.cardTypes().remove(it)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Without a ServiceConfig in "svc", onCreate stops here: no title, result or list is set,
        // and populateItems, which needs service, is never reached.
        service = intent.getSerializableExtra("svc") as? ServiceConfig ?: return

        title = "订制划卡类型"
        supportActionBar?.subtitle = service!!.title()

        intent.putExtra("title", title)
        // The result is set once, before any toggle, using the same intent that carries the
        // service object.
        setResult(RESULT_OK, intent.putExtra("svc", service!!))

        adapter.attach(binding.recycler)

        populateItems()
    }
}
