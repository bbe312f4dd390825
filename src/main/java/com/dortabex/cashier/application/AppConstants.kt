package com.dortabex.cashier.application

/**
 * Constants under the names the other version's classes read; the plugin types are ShopConfig's.
 */
object AppConstants {
    /**
     * Shop settings with their server values: cashier_version picks the cashier screen style.
     */
    object Setting {
        enum class CashierVersion(val value: String) { Speed("speed"), Standard("standard") }
        val CashierVersionSpeed = CashierVersion.Speed
    }

    object ShopPluginType {
        val ShopPluginTypeWxMassMessage = ShopConfig.ShopPluginType.ShopPluginTypeWxMassMessage
        val ShopPluginTypeIntegral = ShopConfig.ShopPluginType.ShopPluginTypeIntegral
        val ShopPluginTypeDebitCardRecharge = ShopConfig.ShopPluginType.ShopPluginTypeDebitCardRecharge
        val ShopPluginTypeRedPackGroup = ShopConfig.ShopPluginType.ShopPluginTypeRedPackGroup
        val ShopPluginTypeCustomerServiceAgent = ShopConfig.ShopPluginType.ShopPluginTypeCustomerServiceAgent
        val ShopPluginTypeDistribution = ShopConfig.ShopPluginType.ShopPluginTypeDistribution
        val ShopPluginTypeShopAlliance = ShopConfig.ShopPluginType.ShopPluginTypeShopAlliance
    }
}
