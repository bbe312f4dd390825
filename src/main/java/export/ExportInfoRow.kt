package export

import android.graphics.Color
import android.widget.TextView
import com.blankj.utilcode.util.SizeUtils
import com.dortabex.cashier.application.CApp
import com.fenbenor.data.ShopRepository
import od.Item
import util.MemberExporter

/** The text above the export button: how many members the shop has and where they go. */
class ExportInfoRow {
    private var exporter: MemberExporter? = null

    fun bind(exporter: MemberExporter): ExportInfoRow {
        this.exporter = exporter
        return this
    }

    fun build(): Item = Item("export.ExportInfoRow", { parent ->
        TextView(parent.context).apply {
            val pad = SizeUtils.dp2px(16f)
            setPadding(pad, pad, pad, pad)
            setTextColor(Color.DKGRAY)
            textSize = 14f
        }
    }, { view ->
        val sid = ShopRepository.activeShop?.sid ?: 0
        val members = CApp.database.userDao().countUsers(sid, 3)
        val e = exporter
        (view as TextView).text = "本店共有会员 ${members} 位，导出后将以“称呼 + 手机号”保存到本机通讯录，已在通讯录中的号码不会重复导出。" +
            (if (e != null && e.exported > 0) "\n上次导出 ${e.exported} 位" else "")
    })
}
