package lib.cashier.core.feature.marketing.item

import android.app.Activity
import com.fenbenor.extension.fmt
import lib.cashier.core.feature.marketing.rpg.RPGHelper

/** The set-up steps of a profit-share campaign (分润活动); each step's button marks it done. */
abstract class FRStepItem : MarketingItem() {
    override val action: String? = "下一步"
    override fun onAction(host: Activity, index: Int) = RPGHelper.finishStep(host, index)
}

class FRRecommendItem : FRStepItem() {
    override val title = "第一步：选择推荐商品"
    override fun text() = "选一件引流商品或项目。顾客购买后分享给好友，好友下单后分享人获得分润。"
}

class FRStepTwoItem : FRStepItem() {
    override val title = "第二步：设置分润"
    override fun text() = "设置每单给分享人的分润金额，分润由微信支付分账自动打款到分享人的微信零钱。"
}

class FRStepThreeItem : FRStepItem() {
    override val title = "第三步：生成活动海报"
    override fun text() = "生成带小程序码的活动海报，张贴在店内或发到朋友圈。"
}

class FRStepFourItem : FRStepItem() {
    override val title = "第四步：开始活动"
    override val action: String? = "开始活动"
    override fun text() = "开始后，顾客的每笔购买与分润都记入分润记录。"
}

/** A running campaign: since when it runs. */
class FRDatedItem : MarketingItem() {
    override val title = "活动进行中"
    override fun text() = RPGHelper.current()?.date()?.let { "活动于${it.fmt("yyyy年MM月dd日")}开始，顾客的购买与分润见分润记录。" } ?: ""
}

/** A notice from the server about the campaign (e.g. why it is paused), shown instead of the steps. */
class FRNoticeItem : MarketingItem() {
    override val title = "活动通知"
    private var content = ""

    fun bind(content: String) {
        this.content = content
    }

    override fun text() = content

    companion object {
        fun isEnabled(): Boolean = !RPGHelper.current()?.info()?.content().isNullOrBlank()
    }
}
