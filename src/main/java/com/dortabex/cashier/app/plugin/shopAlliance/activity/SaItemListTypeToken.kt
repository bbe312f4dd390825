/*
 * Gson TypeToken subclass capturing List<ShopAlliance.SAItem> so Gson can rebuild typed item
 * lists.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.activity

import com.google.gson.reflect.TypeToken
import com.dortabex.cashier.app.plugin.shopAlliance.model.ShopAlliance

class SaItemListTypeToken internal constructor() : TypeToken<List<ShopAlliance.SAItem>>()
