/*
 * Hosts ShopInfoFragment so the user can fill in missing shop details. It also exposes the
 * completeness check that MarketingPreviewActivity runs in onCreate and onResume before showing a
 * page.
 */
package com.dortabex.cashier.app.marketing.container

import android.os.Bundle
import com.dortabex.cashier.R
import databinding.ActivityFragmentBinding as ActivityMarketingShopCheckBinding
import session.AppSession
import shop.ShopInfoFragment
import com.dortabex.cashier.application.BaseActivity as BaseToolbarActivity

class MarketingShopCheckActivity : BaseToolbarActivity() {
    private lateinit var binding: ActivityMarketingShopCheckBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMarketingShopCheckBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = "完善门店基本信息"
        intent.putExtra("title", title)
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment, ShopInfoFragment(), "main")
            .commit()
    }

    companion object {
        /**
         * Reads the current session's shop on every call, so details saved in the form count at
         * the next check. A phone under 10 characters fails, e.g. a 9-character number, as does
         * any one blank field or a null category.
         */
        fun isShopInfoIncomplete(): Boolean {
            val shop = AppSession.current().shop
            // 门店联系方式、详细地址、联系人、营业执照号码、所在行业缺失
            return shop.phone.length < 10 ||
                    shop.address.isBlank() ||
                    shop.contactName.isBlank() ||
                    shop.licenseNumber.isBlank() ||
                    shop.category == null
        }
    }
}
