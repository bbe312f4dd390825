package com.dortabex.cashier.app.marketing

import com.dortabex.cashier.app.mall.recycler
import com.dortabex.cashier.app.mall.rowTexts
import com.dortabex.cashier.app.marketing.activity.FRActivity
import com.dortabex.cashier.app.marketing.activity.FRQRTActivity
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.waitUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** Job 94: a profit-share campaign (分润活动, 分润千人团) set up step by step (screens nothing opens, started directly). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ProfitShareCampaignTest {
    @Test
    fun theStepsAreFollowedUntilTheCampaignRunsAndTheGroupVariantKeepsItsOwnSteps() {
        val server = startServer()
        try {
            openNewShop()
            val fr = Robolectric.buildActivity(FRActivity::class.java).setup().get()
            assertTrue(waitUntil { rowTexts(recycler(fr)).size == 4 })
            for (step in listOf("第一步", "第二步", "第三步")) {
                assertTrue(waitUntil { rowTexts(recycler(fr)).any { it.startsWith(step) && it.contains("下一步") } })
                fr.tap("下一步")
                assertTrue(waitUntil { rowTexts(recycler(fr)).any { it.startsWith("$step：") && it.contains("（已完成）") } })
            }
            fr.tap("开始活动")
            assertTrue(waitUntil { rowTexts(recycler(fr)).singleOrNull()?.startsWith("活动进行中|活动于") == true })

            val qrt = Robolectric.buildActivity(FRQRTActivity::class.java).setup().get()
            assertTrue(waitUntil { rowTexts(recycler(qrt)).let { it.size == 4 && it[0].contains("下一步") } })
        } finally {
            server.stop()
        }
    }

    @Test
    fun theCampaignScreenClosesWhenItCannotLoad() {
        val server = startServer()
        try {
            openNewShop()
        } finally {
            server.stop()
        }
        val fr = Robolectric.buildActivity(FRActivity::class.java).setup().get()
        assertTrue(waitUntil(15_000) { fr.isFinishing })
    }
}
