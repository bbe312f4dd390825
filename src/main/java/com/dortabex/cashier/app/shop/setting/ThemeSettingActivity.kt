/*
 * Shows two radio rows for the blue and pink themes and checks the one matching the "theme"
 * preference (1 is blue, 0 is pink, and 1 is used when unset). Tapping the row that is not already
 * current calls Theme.instance.toggle() and recreates the activity. onCreate then runs again, and
 * buildItems rereads the preference to mark the new choice.
 */
package com.dortabex.cashier.app.shop.setting

import android.os.Bundle
import android.view.View
import com.dortabex.cashier.R
import com.dortabex.cashier.application.CApp
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import od.ItemAdapter
import od.SpacerItem
import rd.Theme

class ThemeSettingActivity : BaseActivity() {

    private lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()

    private fun buildItems() {
        adapter.clear()
        adapter.add(SpacerItem().build())

        // 读取当前主题，默认蓝色(1)
        val theme = CApp.preferences().getInt("theme", 1)

        // 蓝色主题（选中表示当前 theme=1）
        adapter.add(
            dd.RadioItem("蓝色主题", R.raw.blue, theme == 1)
                .onClick { onBlueThemeClicked(it) }
                .build()
        )

        // 粉色主题（选中表示当前 theme=0）
        adapter.add(
            dd.RadioItem("粉色主题", R.raw.pink, theme == 0)
                .onClick { onPinkThemeClicked(it) }
                .build()
        )

        adapter.add(SpacerItem(" ").height(66f).build())

        adapter.submit()
    }

    private fun onBlueThemeClicked(v: View) {
        // Returns early when blue is already stored, so tapping the checked row does not toggle
        // away from it; with theme 0 stored, the tap toggles and recreates.
        if (CApp.preferences.getInt("theme", 1) == 1) return
        Theme.instance.toggle()
        recreate()
    }

    private fun onPinkThemeClicked(v: View) {
        // Same guard for pink: a stored 0 returns early, while a stored or default 1 toggles.
        if (CApp.preferences.getInt("theme", 1) == 0) return
        Theme.instance.toggle()
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        title = "主题设置"
        intent.putExtra("title", title)

        adapter.attachTo(binding.recycler)
        // The divider is added once here. The list is built only in onCreate, so it is refreshed
        // by recreate(), not by onResume.
        binding.recycler.addItemDecoration(
            od.DividerDecoration(
                this,
                1
            )
        )

        buildItems()
    }
}
