/*
 * Holds fixed shop configuration in one object. It lists the payment methods, maps bank code
 * strings to bank display names, defines the plugin type codes and maps feature keys to the screen
 * class that opens each feature. Each value is built once, when the object is first used, and is
 * exposed through read-only List and Map types.
 */
package com.dortabex.cashier.application

import app.buy.bill.Payment
import com.dortabex.cashier.app.analysis.activity.BillsActivity
import com.dortabex.cashier.app.analysis.activity.FundFlowActivity
import com.dortabex.cashier.app.analysis.activity.SettleAccountActivity
import com.dortabex.cashier.app.ec.activity.EcActivity
import com.dortabex.cashier.app.manage.activity.EmployeeListActivity
import com.dortabex.cashier.app.setting.activity.CashiersActivity
import com.dortabex.cashier.app.shop.activity.CloudStorageActivity
import com.dortabex.cashier.app.shop.activity.GuideVideosActivity
import com.dortabex.cashier.app.shop.activity.OfficialWelfareActivity
import com.dortabex.cashier.app.shop.activity.ShopPriceListActivity
import com.dortabex.cashier.app.web.activity.BrowserActivity

/**
 * 商家配置项
 */
object ShopConfig {
    /**
     * Returns the object itself, for callers that use a singleton accessor.
     */
    val instance get() = this

    /**
     * 支付方式
     */
    val payMethods = listOf(
        Payment(0, "现金", 0.0),
        Payment(1, "银联卡", 0.0, 0.0),
        Payment(2, "微支付", 0.0, 0.0),
        Payment(3, "支付宝", 0.0, 0.0),
        Payment(4, "其它", 0.0, 0.0),
        // 免单
        Payment(5, "免单", 0.0, -1.0),
        // 欠款
        Payment(6, "欠款", 0.0, 0.0)
    )
    /**
     * Returns the same list as payMethods. The first Payment argument runs 0 to 6 in list order.
     * Cash is the only entry built with three arguments, and the waived entry is the only one with
     * -1.0 as its fourth argument.
     */
    val payItems get() = payMethods

    /**
     * 银行代码与银行名对应关系
     */
    val bankNames = mapOf(
        "1002" to "工商银行",
        "1005" to "农业银行",
        "1026" to "中国银行",
        "1003" to "建设银行",
        "1001" to "招商银行",
        "1066" to "邮储银行",
        "1020" to "交通银行",
        "1004" to "浦发银行",
        "1006" to "民生银行",
        "1009" to "兴业银行",
        "1010" to "平安银行",
        "1021" to "中信银行",
        "1025" to "华夏银行",
        "1027" to "广发银行",
        "1022" to "光大银行",
        "1032" to "北京银行",
        "1056" to "宁波银行"
    )

    /**
     * 商家插件类型
     */
    enum class ShopPluginType(val code: String) {
        // 微信公众号消息推送
        ShopPluginTypeWxMassMessage("wx_mass_msg"),
        // 积分
        ShopPluginTypeIntegral("integral"),
        // 储值卡充值
        ShopPluginTypeDebitCardRecharge("dc_recharge"),
        // 微信群发红包
        ShopPluginTypeRedPackGroup("red_pack_group"),
        // 客服代理
        ShopPluginTypeCustomerServiceAgent("customer_service_agent"),
        // 分销
        ShopPluginTypeDistribution("distribution"),
        // 商家联盟
        ShopPluginTypeShopAlliance("shop_alliance")
    }



    /**
     * Maps feature keys to screens. The type bound requires every class to extend BaseActivity. An
     * unknown key, such as a misspelled one, makes get return null.
     */
    val featureActivities = mapOf<String, Class<out BaseActivity>>(
        "guide" to GuideVideosActivity::class.java,
        "cloud_storage" to CloudStorageActivity::class.java,
        "welfare" to OfficialWelfareActivity::class.java,
        "supplies" to EcActivity::class.java,
        "carte" to ShopPriceListActivity::class.java,
        "emp_mng" to EmployeeListActivity::class.java,
        "cashier" to CashiersActivity::class.java,
        "settle" to SettleAccountActivity::class.java,
        "fun_flow" to FundFlowActivity::class.java,
        "bills" to BillsActivity::class.java,
        "link" to BrowserActivity::class.java
    )
}
