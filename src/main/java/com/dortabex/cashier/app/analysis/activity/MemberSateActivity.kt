package com.dortabex.cashier.app.analysis.activity

import android.os.Bundle
import app.analysis.adapter.MemberConsumptionAdapter
import com.blankj.utilcode.util.k
import com.scwang.smartrefresh.layout.c.i
import com.scwang.smartrefresh.layout.g.e_2
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import kotlinx.android.synthetic.main.activity_member_sate.*

class MemberSateActivity : BaseActivity() {
    // Built while the activity object is constructed, before onCreate has run.
    private val memberAdapter = MemberConsumptionAdapter(this)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_member_sate)
        title = "会员消费排行"

        member_state_list.adapter = memberAdapter
        intent.putExtra("title", title.toString())

        member_state_refresh.f(false)
        member_state_refresh.e(true)
        // The first callback does nothing beyond k.a; only the second fetches more rows.
        member_state_refresh.a(object : e_2 {
            override fun a(refreshLayout: i) {
                k.a("on refresh")
            }

            override fun b(refreshLayout: i) {
                k.a("on load more")
                memberAdapter.loadConsumption(member_state_refresh)
            }

        })

        // Initial load; later batches come only from the second callback above.
        memberAdapter.loadConsumption(member_state_refresh)
    }
}
