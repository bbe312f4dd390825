package com.dortabex.cashier.app.shop

import com.dortabex.cashier.app.shop.activity.CPlayerActivity
import com.dortabex.cashier.app.shop.activity.GuideVideosActivity
import com.dortabex.cashier.testing.expect
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.LooperMode

/** Job 15: the server's "guide" card on the home tab opens the video lessons, and a lesson plays. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
@Config(qualifiers = "w411dp-h1200dp")
class GuideVideosTest {
    private val published = """{
      "ads": {"1": {"key": "guide", "icon": "", "title": "新手视频课程", "desc": "三分钟学会开单", "url": ""}},
      "videos": {
        "1": {"cate": "入门", "color": "#3366cc", "list": [{"title": "第一课 开单", "video": "https://video.service.example/1.mp4"},
          {"title": "第二课 办卡", "video": "https://video.service.example/2.mp4"}]},
        "2": {"cate": "进阶", "color": "cc3366", "list": [{"title": "第三课 报表", "video": "https://video.service.example/3.mp4"}]}}
    }"""

    @Test
    fun theGuideCardListsTheLessonsAndALessonPlays() {
        val server = startServer(published)
        try {
            val shop = openNewShop()
            shop.tap("新手视频课程")
            val lessons = next(GuideVideosActivity::class.java)
            lessons.expect("进阶")
            lessons.tap("第二课 办卡")
            assertEquals("https://video.service.example/2.mp4", next(CPlayerActivity::class.java).intent.getStringExtra("video"))
        } finally {
            server.stop()
        }
    }
}
