package com.dortabex.cashier.host

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.fenbenor.data.ShopRepository
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode
import java.time.Duration

// Scratch check of h8's screens (not part of the project).
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class H8PluginSmoke {
    private fun texts(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v is TextView && v.text.isNotEmpty()) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
        return out
    }

    private fun open(cls: Class<out Activity>, intent: Intent = Intent()) {
        try {
            val c = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
            val a = c.get()
            println("OK ${cls.simpleName} title=${a.title} finishing=${a.isFinishing} texts=${texts(a.window.decorView).take(25)}")
        } catch (e: Throwable) {
            println("FAIL ${cls.simpleName}: $e")
            e.printStackTrace(System.out)
        }
    }

    @Test
    fun screens() {
        ShopRepository.activeShop = ShopRepository.Shop().apply {
            sid = 1; shopName = "测试店"; city = "杭州"; district = "西湖区"; coordinate = "120.1,30.2"; tel = "13800000000"
        }
        val p = "com.dortabex.cashier.app.plugin."
        for (n in listOf("dcRecharge.activity.PluginDcRechargeActivity", "customerServiceAgent.activity.PluginCustomerServiceAgentActivity",
                "distribution.activity.PluginDistributionActivity", "integral.activity.PluginIntegralGiftsActivity",
                "integral.activity.AddIntegralGiftActivity", "integral.activity.IntegralGiftActivity",
                "wxMassMessager.activity.PluginWxMassMessagerActivity", "wxMassMessager.activity.WxMassMessageSendActivity",
                "redPackGroup.activity.PluginRedPackGroupActivity", "redPackGroup.activity.RPGroupAddActivity",
                "redPackGroup.activity.RPGroupItemAddActivity", "shopAlliance.activity.PluginShopAllianceActivity")) {
            @Suppress("UNCHECKED_CAST")
            open(Class.forName(p + n) as Class<out Activity>)
        }
        @Suppress("UNCHECKED_CAST")
        open(Class.forName(p + "main.PluginInfoActivity") as Class<out Activity>,
            Intent().putExtra("url", "https://plugins.example/url/integral").putExtra("key", "integral"))
        val pm = com.dortabex.cashier.app.plugin.main.PluginManager
        pm.applyShop(ShopRepository.activeShop!!)
        for (i in 0..2) { pm.categoryIndex = i; println("category ${pm.categoryNames[i]}: " + pm.currentPlugins.map { it.title + "/" + it.isOpen + "/" + it.loadLinks { }.size }) }
    }
}
