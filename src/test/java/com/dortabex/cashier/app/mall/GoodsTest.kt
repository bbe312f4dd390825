package com.dortabex.cashier.app.mall

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import com.dortabex.cashier.app.mall.goods.MallGoodsAddActivity
import com.dortabex.cashier.app.mall.goods.MallGoodsListActivity
import com.dortabex.cashier.app.mall.goods.add.subs.MGIAddSubActivity
import com.dortabex.cashier.app.mall.goods.add.subs.MGIAttachSubActivity
import com.dortabex.cashier.app.mall.goods.add.subs.MGIImagesSubActivity
import com.dortabex.cashier.app.shop.photo
import com.dortabex.cashier.app.shop.pickPhoto
import com.dortabex.cashier.testing.tap
import com.dortabex.cashier.testing.dialog
import com.dortabex.cashier.testing.dialogSaying
import com.dortabex.cashier.testing.answer
import com.dortabex.cashier.testing.next
import com.dortabex.cashier.testing.openNewShop
import com.dortabex.cashier.testing.startServer
import com.dortabex.cashier.testing.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import repository.GoodsRepository

/** Job 92: sell goods in the mall (the goods list nothing in the app opens, started with its category). */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class GoodsTest {
    private val listIntent get() = Intent(RuntimeEnvironment.getApplication(), MallGoodsListActivity::class.java).putExtra("cate", "group")

    private fun fill(add: Activity, row: String, value: String) {
        add.tap(row)
        dialog().answer(value)
    }

    /** Adds an item on the half sheet (name, quantity) and hands it back to the form, as Android does with its result. */
    private fun addItem(form: MallGoodsAddActivity, name: String, quantity: String) {
        form.tap("添加项")
        val sub = next(MGIAddSubActivity::class.java)
        val inputs = { (0 until recycler(sub).childCount).mapNotNull { recycler(sub).getChildAt(it).findViewWithTag<EditText>("input") } }
        rowTexts(recycler(sub)) // lays the rows out
        inputs()[0].setText(name)
        inputs()[1].setText(quantity)
        sub.tap("确定")
        assertTrue(waitUntil { sub.isFinishing })
        shadowOf(form).receiveResult(Intent(form, MGIAddSubActivity::class.java), Activity.RESULT_OK, shadowOf(sub).resultIntent)
    }

    @Test
    fun aPackageOfTwoItemsIsPublishedAndListedAndAnItemWithoutNameIsRefused() {
        val server = startServer()
        try {
            openNewShop()
            val list = Robolectric.buildActivity(MallGoodsListActivity::class.java, listIntent).setup().get()
            assertTrue(waitUntil { rowTexts(recycler(list)).any { it.contains("暂无售卖项") } })
            list.tap("添加 套餐")
            val add = next(MallGoodsAddActivity::class.java)
            assertEquals("添加套餐", add.title.toString())
            fill(add, "名称", "双人洗护套餐")
            fill(add, "售价", "168")

            // the item sheet refuses an item without a name, and stays open
            add.tap("添加项")
            val sub = next(MGIAddSubActivity::class.java)
            sub.tap("确定")
            assertTrue(rowTexts(recycler(sub)).any { it.contains("不能为空") })
            assertFalse(sub.isFinishing)

            addItem(add, "洗发", "1")
            addItem(add, "护发", "2")
            assertTrue(waitUntil { rowTexts(recycler(add)).any { it.contains("护发|2次") } })
            add.tap("发布")
            assertTrue(waitUntil { add.isFinishing })

            val row = server.table("mall_goods").entrySet().single().value.asJsonObject
            assertEquals("双人洗护套餐", row["title"].asString)
            assertEquals(listOf("洗发", "护发"), row["items"].asJsonArray.map { it.asJsonObject["name"].asString })

            val again = Robolectric.buildActivity(MallGoodsListActivity::class.java, listIntent).setup().get()
            assertTrue(waitUntil { rowTexts(recycler(again)).any { it.contains("双人洗护套餐") && it.contains("168.00") && it.contains("已售 0") } })
        } finally {
            server.stop()
        }
    }

    @Test
    fun aPackageWithOneItemIsNotPublished() {
        val server = startServer()
        try {
            openNewShop()
            val add = Robolectric.buildActivity(MallGoodsAddActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MallGoodsAddActivity::class.java).putExtra("cate", "group")).setup().get()
            fill(add, "名称", "单人洗发")
            fill(add, "售价", "68")
            addItem(add, "洗发", "1")
            add.tap("发布")
            dialogSaying("请添加包含项（至少2项）")
            assertFalse(add.isFinishing)
            assertEquals(0, server.table("mall_goods").size())
        } finally {
            server.stop()
        }
    }

    @Test
    fun otherSettingsAreCheckedAsTypedAndKeptInTheDraft() {
        GoodsRepository.setEditing(GoodsRepository.newGoods(GoodsRepository.GoodsCategory.Project))
        val sheet = Robolectric.buildActivity(MGIAttachSubActivity::class.java).setup().get()
        val rv = recycler(sheet)
        rowTexts(rv) // lays the rows out
        val inputs = (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewWithTag<EditText>("input") }
        inputs[0].setText("13")
        assertTrue(rowTexts(rv).any { it.contains("月数最高12") })
        inputs[0].setText("6")
        inputs[2].setText("50")
        assertTrue(rowTexts(rv).any { it.contains("数量必须高于100") })
        assertEquals(6, GoodsRepository.draft.restrictions.validityMonths)
        assertEquals(50, GoodsRepository.draft.restrictions.virtualTransactions)

        rv.getChildAt(rowTexts(rv).indexOfFirst { it.startsWith("预约限制") }).performClick()
        assertTrue(GoodsRepository.draft.restrictions.advance)
        assertTrue(rowTexts(rv).any { it.contains("预约限制|提前1天") })
    }

    @Test
    fun aPhotoPickedOnTheImageSheetIsTheGoodsCover() {
        val server = startServer()
        try {
            openNewShop()
            val add = Robolectric.buildActivity(MallGoodsAddActivity::class.java,
                Intent(RuntimeEnvironment.getApplication(), MallGoodsAddActivity::class.java).putExtra("cate", "project")).setup().get()
            fill(add, "名称", "精剪")
            fill(add, "售价", "88")
            add.tap("图片")
            val sheet = next(MGIImagesSubActivity::class.java)
            val rv = recycler(sheet)
            rowTexts(rv) // lays the groups out
            // the add slot of the main image group
            (0 until rv.childCount).flatMap { g -> (rv.getChildAt(g) as android.view.ViewGroup).let { box -> (0 until box.childCount).map { box.getChildAt(it) } } }
                .filterIsInstance<android.view.ViewGroup>().flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) } }
                .filterIsInstance<ImageView>().first { it.hasOnClickListeners() }.performClick()
            pickPhoto(photo(0xCC3333))
            assertTrue(waitUntil { GoodsRepository.draft.mainImage.isNotEmpty() })
            assertFalse(GoodsRepository.draft.mainImage.startsWith("http")) // kept as its key
            assertTrue(waitUntil { rowTexts(recycler(add)).any { it.contains("主图1张，详情图0张") } })

            add.tap("发布")
            assertTrue(waitUntil { add.isFinishing })
            assertEquals(GoodsRepository.draft.mainImage, server.table("mall_goods").entrySet().single().value.asJsonObject["cover"].asString)
        } finally {
            server.stop()
        }
    }
}
