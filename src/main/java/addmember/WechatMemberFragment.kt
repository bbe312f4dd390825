package addmember

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.WeChatHelper
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.toHeadImg

/**
 * The 微信会员 tab of manage/member/AddMemberActivity: invites WeChat friends to register as members
 * themselves, by sharing the shop's member sign-up page to WeChat.
 */
class WechatMemberFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_recycler, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        FormBuilder(requireActivity())
            .addTipRow("微信好友自助注册")
            .addIconLinkRow(R.mipmap.icon64_wx_logo, "微信会员自助注册", "点击邀请") { invite() }
            .bindRecyclerView(view.findViewById(R.id.recycler))
    }

    private fun invite() {
        val shop = ShopRepository.getActiveShop() ?: return
        val page = "https://shop.example/url/member_reg?sid=${shop.openSid}"
        val intro = "${shop.city}${shop.district}${shop.shopName}店的新会员登记表"
        WeChatHelper.shareWebpageFromUrl(page, "会员登记表【${shop.shopName}】", intro, shop.icon.toHeadImg(), 0) { LogUtils.d(it) }
    }
}
