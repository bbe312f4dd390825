package shop

import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.utils.ApiClient
import com.dortabex.cashier.utils.DialogUtils
import com.fenbenor.data.ShopRepository
import org.json.JSONObject
import session.AppSession

/**
 * The shop's basic information a marketing page needs (电话, 详细地址, 联系人, 营业执照号码): a form that
 * saves them to the server (PUT shop) and to this device, then closes its screen.
 */
class ShopInfoFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = inflater.context
        val shop = AppSession.current().shop
        val pad = SizeUtils.dp2px(16f)
        val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        fun field(label: String, tag: String, value: String, type: Int = InputType.TYPE_CLASS_TEXT): EditText {
            root.addView(TextView(ctx).apply { text = label })
            return EditText(ctx).apply { this.tag = tag; setText(value); inputType = type; hint = label }.also { root.addView(it) }
        }
        val phone = field("门店联系电话", "phone", shop.phone, InputType.TYPE_CLASS_PHONE)
        val address = field("详细地址", "address", shop.address)
        val contact = field("联系人", "contact", shop.contactName)
        val license = field("营业执照号码", "license", shop.licenseNumber)
        root.addView(Button(ctx).apply {
            tag = "save"
            text = "保存"
            setOnClickListener {
                val values = listOf(phone, address, contact, license).map { it.text.toString().trim() }
                if (values[0].length < 10 || values.drop(1).any { it.isEmpty() }) {
                    DialogUtils.showAlert(ctx, "请填写完整的门店基本信息")
                    return@setOnClickListener
                }
                save(values[0], values[1], values[2], values[3])
            }
        })
        return root
    }

    private fun save(phone: String, address: String, contact: String, license: String) {
        val local = ShopRepository.activeShop ?: return
        val body = JSONObject().put("sid", local.sid).put("tel", phone).put("addr", address)
            .put("contact_name", contact).put("license_number", license)
        ApiClient.put("shop", body) { code, info, _ ->
            val activity = activity ?: return@put
            if (code != 0) {
                DialogUtils.showAlert(activity, info)
                return@put
            }
            local.tel = phone
            local.addr = address
            CApp.database.shopDao().updateShop(local)
            CApp.preferences().edit().putString("contact_name_${local.sid}", contact)
                .putString("license_number_${local.sid}", license).apply()
            activity.finish()
        }
    }
}
