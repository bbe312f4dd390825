/*
 * Gson TypeToken subclass that keeps the generic type List<ShopAlliance.SAItem> for deserializing.
 */
package com.dortabex.cashier.app.plugin.shopAlliance.activity

import com.google.gson.reflect.TypeToken
import com.dortabex.cashier.app.plugin.shopAlliance.model.ShopAlliance

class SaItemListReloadTypeToken internal constructor() : TypeToken<List<ShopAlliance.SAItem>>()
