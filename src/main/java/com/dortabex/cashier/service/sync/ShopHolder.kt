/*
 * Holds the shop being synced: SyncService sets it and SyncNotificationTask reads it.
 */
package com.dortabex.cashier.service.sync

import com.fenbenor.data.ShopRepository.Shop

/**
 * 保存当前同步的店铺
 */
object ShopHolder{
    var shop = Shop()
}
