package goodsform

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.dortabex.cashier.app.mall.goods.add.subs.MGIAddSubActivity
import com.dortabex.cashier.app.mall.goods.add.subs.MGIAttachSubActivity
import com.dortabex.cashier.app.mall.goods.add.subs.MGIImagesSubActivity
import com.dortabex.cashier.extension.MoneyFormat2
import com.kaopiz.kprogresshud.KProgressHUD
import od.BalanceItemRow
import od.ButtonCell
import od.ItemAdapter
import od.SpacerItem
import rd.DialogHelper
import repository.GoodsRepository

/**
 * The add form of a goods (GoodsRepository.draft, set up by MallGoodsAddActivity): name and price,
 * the items it holds (套餐 / N选M / 次卡, added on MGIAddSubActivity), its photos
 * (MGIImagesSubActivity) and other settings (MGIAttachSubActivity), then 发布. Each category's
 * fragment says how many items it takes.
 */
abstract class GoodsFormFragment : Fragment() {
    private val adapter = ItemAdapter()
    private val draft get() = GoodsRepository.draft

    /** How many items the goods must hold (0: it holds none) and may hold. */
    protected open val minItems = 0
    protected open val maxItems = 0
    /** Whether the customer picks some of the items (N选M). */
    protected open val picks = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        RecyclerView(inflater.context).also { adapter.attach(it) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        draft.observe { if (isAdded) buildForm() }
        buildForm()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        draft.removeObservers()
    }

    private fun buildForm() {
        val activity = requireActivity()
        adapter.clear()
        adapter.add(SpacerItem("基本信息").build())
        adapter.add(BalanceItemRow("名称", if (draft.name.isBlank()) "填写" else draft.name).onClick {
            DialogHelper.showInput(activity, "名称", "2~20个字之间") { text ->
                if (text.trim().length in 2..20) {
                    draft.name = text.trim()
                    draft.notifyChanged()
                } else DialogHelper.showToast("字数长度越界")
            }
        }.build())
        adapter.add(BalanceItemRow("售价", if (draft.price <= 0.0) "填写" else MoneyFormat2.format(draft.price)).onClick {
            DialogHelper.showNumber(activity, "售价", "0.01~99999之间") { num ->
                if (num in 0.01..99999.0) {
                    draft.price = num
                    draft.notifyChanged()
                } else DialogHelper.showToast("金额越界")
            }
        }.build())
        if (maxItems > 0) {
            adapter.add(SpacerItem("包含项").build())
            draft.items.forEach { item ->
                adapter.add(BalanceItemRow(item.name, "${item.quantity}${item.unit}").onClick {
                    DialogHelper.confirm(activity, "删除", "删除「${item.name}」？") { _, _ ->
                        draft.items.remove(item)
                        draft.notifyChanged()
                    }
                }.build())
            }
            if (draft.items.size < maxItems) adapter.add(BalanceItemRow("添加项", "点击添加").onClick {
                startActivityForResult(Intent(activity, MGIAddSubActivity::class.java), REQUEST_ITEM)
            }.build())
            if (picks) adapter.add(BalanceItemRow("可选项数", if (draft.pick > 0) "${draft.items.size}选${draft.pick}" else "填写").onClick {
                DialogHelper.showNumber(activity, "可选项数", "小于包含项数") { num ->
                    if (num >= 1 && num < draft.items.size && num % 1 == 0.0) {
                        draft.pick = num.toInt()
                        draft.notifyChanged()
                    } else DialogHelper.showToast("须小于包含项数")
                }
            }.build())
        }
        adapter.add(SpacerItem().build())
        val photos = if (draft.mainImage.isBlank() && draft.images.isEmpty()) "点击设置" else "主图${if (draft.mainImage.isBlank()) 0 else 1}张，详情图${draft.images.size}张"
        adapter.add(BalanceItemRow("图片", photos).onClick {
            startActivity(Intent(activity, MGIImagesSubActivity::class.java))
        }.build())
        val r = draft.restrictions
        adapter.add(BalanceItemRow("其它设置", if (r.validityMonths > 0) "${r.validityMonths}个月有效，每人限${r.perPersonLimit}份" else "点击设置").onClick {
            startActivity(Intent(activity, MGIAttachSubActivity::class.java))
        }.build())
        adapter.add(SpacerItem(" ").build())
        adapter.add(ButtonCell("发布").onClick { publish() }.build())
        adapter.refresh()
    }

    /** What the draft still lacks, null when it can go on sale. */
    private fun missing(): String? = when {
        draft.name.isBlank() -> "请填写名称"
        draft.price <= 0.0 -> "请填写售价"
        draft.items.size < minItems -> "请添加包含项（至少${minItems}项）"
        picks && (draft.pick < 1 || draft.pick >= draft.items.size) -> "请设置可选项数"
        else -> null
    }

    private fun publish() {
        val activity = requireActivity()
        val msg = missing()
        if (msg != null) {
            DialogHelper.alert(activity, msg)
            return
        }
        val hud = KProgressHUD(activity).show()
        GoodsRepository.publish { success ->
            if (success) DialogHelper.showSuccess(activity, hud, "已发布", 1000) { activity.finish() }
            else hud.dismiss()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val item = data?.getSerializableExtra("item") as? GoodsRepository.SubItem
        if (requestCode == REQUEST_ITEM && resultCode == Activity.RESULT_OK && item != null) {
            draft.items.add(item)
            draft.notifyChanged()
        }
    }

    private companion object {
        const val REQUEST_ITEM = 100
    }
}

/** 服务项目: a service sold on its own. */
class ProjectFragment : GoodsFormFragment()

/** 商品: a product sold on its own. */
class ProductFragment : GoodsFormFragment()

/** 次卡: a card of one project used a number of times (the item's quantity). */
class CountingCardFragment : GoodsFormFragment() {
    override val minItems = 1
    override val maxItems = 1
}

/** 套餐: a package of several items, all used. */
class GroupFragment : GoodsFormFragment() {
    override val minItems = 2
    override val maxItems = 10
}

/** N选M套餐: a package whose customer picks some of its items. */
class GroupPickFragment : GoodsFormFragment() {
    override val minItems = 2
    override val maxItems = 10
    override val picks = true
}
