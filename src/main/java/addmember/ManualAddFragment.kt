package addmember

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.buy.bill.Bill
import com.dortabex.cashier.R
import com.dortabex.cashier.app.cashier.activity.MemberDetailActivity
import com.dortabex.cashier.app.cashier.activity.MemberRecordActivity
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DataLoader
import com.dortabex.cashier.utils.FormBuilder
import com.dortabex.cashier.utils.ThemeManager
import com.fenbenor.data.ShopRepository
import com.fenbenor.extension.toPhoneNumberFmt
import com.kaopiz.kprogresshud.KProgressHUD
import org.json.JSONObject
import rd.DialogHelper

/**
 * The 手动添加 tab of manage/member/AddMemberActivity: phone, name and sex of a new member of the
 * shop, saved with POST user (role 3); the new member's record then opens. A phone that is already
 * a member's offers that member's checkout instead.
 */
class ManualAddFragment : Fragment() {
    private lateinit var form: FormBuilder

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.activity_recycler, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        form = FormBuilder(requireActivity())
            .addFieldRow("phone_number", "手机号", "填写手机号")
            .addTextRow("real_name", "称呼", "填写称呼/姓名")
            .addSexRow("sex", "性别", 2)
            .addTipRow()
            .addButtonRow("保存", ThemeManager.primaryColor) { save() }
        form.bindRecyclerView(view.findViewById(R.id.recycler))
    }

    private fun save() {
        val activity = requireActivity()
        val sid = ShopRepository.getActiveShop()?.sid ?: return
        val values = form.values
        val phone = values["phone_number"]?.toString().orEmpty().toPhoneNumberFmt()
        if (values.values.any { it == "" } || values["real_name"] == null) return DialogHelper.alert(activity, "表单填写不完整")
        if (phone.length != 11) return DialogHelper.alert(activity, "手机号格式错误")
        CApp.database.userDao.findUserByName(phone, 3, sid)?.let { member ->
            DialogHelper.confirm(activity, "提示", "该手机号会员已存在，前往结算？") { _, _ ->
                ShopRepository.setCurrentBill(Bill(member))
                startActivity(Intent(activity, MemberDetailActivity::class.java))
            }
            return
        }
        val body = JSONObject(values as Map<*, *>).put("phone_number", phone).put("sid", sid).put("role", 3)
        val hud = KProgressHUD.create(activity).show()
        ApiClient.post("user", body) { code, msg, res ->
            if (code != 0) {
                hud.dismiss()
                return@post DialogHelper.alert(activity, msg)
            }
            // the new member is in the local database once the shop's users are synced
            DataLoader.refreshSettings { _, _, _ ->
                hud.dismiss()
                CApp.database.userDao.get((res as? JSONObject)?.optInt("uid") ?: 0)?.let { ShopRepository.setCurrentBill(Bill(it)) }
                startActivity(Intent(activity, MemberRecordActivity::class.java))
                activity.finish()
            }
        }
    }
}
