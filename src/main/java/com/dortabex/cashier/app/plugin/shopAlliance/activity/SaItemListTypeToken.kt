package com.dortabex.cashier.app.plugin.shopAlliance.activity

import b.f.a.y.a_2
import com.dortabex.cashier.app.plugin.shopAlliance.model.ShopAlliance

/**
 * Subclassing keeps List<ShopAlliance.SAItem> as a supertype argument, readable at runtime despite
 * erasure.
 */
class SaItemListTypeToken internal constructor() : a_2<List<ShopAlliance.SAItem>>()
