package com.dortabex.cashier.app.fund

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AppCompatActivity
import com.dortabex.cashier.app.mall.applyment.WxMApplymentActivity
import com.dortabex.cashier.app.mall.applyment.WxMApplymentSegmentActivity
import com.dortabex.cashier.app.wx_pay.applyment.WxPayMerchantActivity
import com.dortabex.cashier.app.wx_pay.applyment.WxPayMerchantApplymentActivity
import com.dortabex.cashier.app.wx_pay.applyment.WxPayMerchantLicenceActivity
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.backTo
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.start
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import com.fenbenor.data.ShopRepository
import fd.ApplymentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/**
 * Job 76: the shop becomes a WeChat Pay merchant. The merchant screen is opened by nothing in the app,
 * so it is started with its own intent; from there the applyment wizard, its material forms and the
 * licence proofreading run as the user drives them, against the server stand-in's applyment.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "h2000dp")
class MerchantApplymentTest {
    /** The user taps a photo row and picks a photo in the gallery. */
    private fun pickPhoto(screen: Activity, row: String, n: Int) {
        screen.tap(row)
        shadowOf(screen).receiveResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://media/external/images/media/$n")))
    }

    /** The user taps a row and types the value into the dialog it opens. */
    private fun fill(screen: Activity, row: String, value: String) {
        screen.tap(row)
        dialog().answer(value)
    }

    private fun material(wizard: Activity, row: String, steps: (Activity) -> Unit) {
        wizard.tap(row)
        val form = next(WxMApplymentSegmentActivity::class.java)
        steps(form)
        form.tap("保存")
        assertTrue("$row not saved", waitUntil { form.isFinishing })
        backTo(wizard)
    }

    private fun fillLicence(wizard: Activity) = material(wizard, "营业执照正本") { form ->
        pickPhoto(form, "营业执照照片", 1)
        val licence = next(WxPayMerchantLicenceActivity::class.java)
        fill(licence, "编码", "92110105MA01ABCD2X")
        fill(licence, "法人", "张三")
        fill(licence, "名称", "我的小店")
        fill(licence, "地址", "北京市朝阳区建国路1号")
        licence.tap("执照类型")
        dialog().tap("个体工商户")
        licence.tap("确认")
        dialog().tap("完全一致")
        assertTrue(waitUntil { licence.isFinishing })
        backTo(form)
    }

    @Test
    fun theShopAppliesIsAuditedAndBecomesItsOwnMerchant() {
        val server = startServer()
        try {
            openNewShop()
            val sid = ShopRepository.activeShop!!.sid
            val merchant = start(WxPayMerchantActivity::class.java)
            merchant.expect("待申请")

            merchant.tap("申请我的商户")
            val wizard = next(WxPayMerchantApplymentActivity::class.java)
            wizard.expect("提交申请")
            fillLicence(wizard)
            material(wizard, "法人身份证") { f ->
                pickPhoto(f, "身份证人像面", 2)
                pickPhoto(f, "身份证国徽面", 3)
                fill(f, "法人姓名", "张三")
                fill(f, "身份证号", "110105199001011234")
            }
            material(wizard, "经营场所照片") { f ->
                pickPhoto(f, "门头照片", 4)
                pickPhoto(f, "店内环境照片", 5)
            }
            material(wizard, "结算账户") { f ->
                f.tap("开户银行")
                dialog().tap("工商银行")
                fill(f, "银行账号", "6222020200112233445")
                fill(f, "开户名称", "张三")
            }
            material(wizard, "门店信息") { f ->
                fill(f, "联系人", "张三")
                fill(f, "联系手机", "13812345678")
                fill(f, "联系邮箱", "shop@example.com")
            }
            wizard.expect("完成")

            wizard.tap("提交申请")
            wizard.expect("提交成功，审核中")
            assertEquals("审核中", (wizard as AppCompatActivity).supportActionBar!!.title)
            val filed = server.table("applyments").getAsJsonObject("$sid")
            assertEquals("APPLYMENT_STATE_AUDITING", filed["status"].asString)
            assertEquals("张三", filed.getAsJsonObject("form").getAsJsonObject("id_card")["name"].asString)

            // WeChat Pay's audit time has come: the stand-in audits the filed materials on the next look
            filed.addProperty("audit_at", "2000-01-01T00:00:00.000Z")
            wizard.tap("刷新审核状态")
            wizard.expect("申请成功")
            val id = server.table("applyments").getAsJsonObject("$sid")["merchant_id"].asString

            val own = start(WxPayMerchantActivity::class.java)
            own.expect("商户ID:$id")
            own.expect("我的小店")
            own.expect("分账最高30.00%")
        } finally {
            server.stop()
        }
    }

    @Test
    fun aMissingMaterialIsNamedAndNothingIsFiled() {
        val server = startServer()
        try {
            openNewShop()
            start(WxPayMerchantActivity::class.java).tap("申请我的商户")
            val wizard = next(WxPayMerchantApplymentActivity::class.java)
            wizard.expect("提交申请")
            fillLicence(wizard)
            wizard.tap("提交申请")
            dialogSaying("请上传法人身份证人像面")
            assertEquals(0, server.table("applyments").size())
            // the next material is now the one to fill in; the ones after it wait
            wizard.tap("经营场所照片")
            dialogSaying("请按步骤顺序操作")
        } finally {
            server.stop()
        }
    }

    @Test
    fun anApplymentWhoseCardHolderIsNotTheLegalPersonIsRejectedWithItsReason() {
        val server = startServer()
        try {
            openNewShop()
            val sid = ShopRepository.activeShop!!.sid
            ApplymentStore.currentForm().apply { // filled in earlier on this device
                license.imageUrl = "content://media/external/images/media/1"; license.code = "92110105MA01ABCD2X"
                license.legalPerson = "张三"; license.name = "我的小店"; license.address = "北京市朝阳区建国路1号"; license.type = "个体工商户"
                idCard.frontUrl = "content://media/external/images/media/2"; idCard.backUrl = "content://media/external/images/media/3"
                idCard.name = "李四"; idCard.number = "110105199001011234"
                pic.doorUrl = "content://media/external/images/media/4"; pic.insideUrl = "content://media/external/images/media/5"
                account.bankName = "工商银行"; account.accountNo = "6222020200112233445"; account.accountName = "张三"
                shop.shortName = "我的小店"; shop.contactPhone = "13812345678"; shop.contactEmail = "shop@example.com"
            }
            val mall = start(WxMApplymentActivity::class.java)
            mall.expect("提交资料")
            mall.tap("提交")
            mall.expect("提交成功，审核中")

            server.table("applyments").getAsJsonObject("$sid").addProperty("audit_at", "2000-01-01T00:00:00.000Z")
            val again = start(WxMApplymentActivity::class.java)
            again.expect("驳回")
            again.expect("* 身份证姓名与营业执照法人不一致")
            assertFalse(server.table("applyments").getAsJsonObject("$sid").has("merchant_id"))
        } finally {
            server.stop()
        }
    }
}
