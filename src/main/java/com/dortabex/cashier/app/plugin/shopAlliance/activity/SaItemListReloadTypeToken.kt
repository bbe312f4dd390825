package com.dortabex.cashier.app.plugin.shopAlliance.activity

import b.f.a.y.a_2
import com.dortabex.cashier.app.plugin.shopAlliance.model.ShopAlliance

/**
 * Same supertype argument as SaItemListTypeToken, but a separate class.
 */
class SaItemListReloadTypeToken internal constructor() : a_2<List<ShopAlliance.SAItem>>()
