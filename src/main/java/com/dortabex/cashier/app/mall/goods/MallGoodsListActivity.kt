/*
 * Lists the goods of one category as cards. onCreate parses the "cate" extra and asks
 * GoodsRepository to load that category behind a progress HUD. loadGoods rebuilds the whole
 * adapter from GoodsRepository.goods(): an add card for the same category, one card per goods with
 * share, profit-log and delete actions, and a placeholder when there are none. loadGoods runs
 * after a successful load, after each successful delete and on every onResume.
 */
package com.dortabex.cashier.app.mall.goods

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.support.v4.content.res.ResourcesCompat
import com.blankj.utilcode.util.SizeUtils
import com.kaopiz.kprogresshud.KProgressHUD
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import com.dortabex.cashier.extension.MoneyFormat2
import com.dortabex.cashier.extension.toImageUrl as imageUrl
import com.dortabex.cashier.extension.launch
import com.dortabex.cashier.extension.loadImage
import com.dortabex.cashier.application.BaseActivity
import ld.ActivityAccountSettingBinding
import repository.GoodsRepository
import repository.GoodsRepository.GoodsCategory
import repository.GoodsRepository.GoodsItem
import nd.AlertDialogBuilder
import od.EmptyItem
import od.ItemAdapter
import rd.DialogHelper
import rd.MiniProgramLauncher
import goodsitem.AddCardItem
import goodsitem.GoodsCardItem
import session.AppSession

class MallGoodsListActivity : BaseActivity() {
    lateinit var binding: ActivityAccountSettingBinding
    private val adapter = ItemAdapter()
    /**
     * Stays Project until onCreate parses the extra; it sets the add card's label and the category
     * passed to MallGoodsAddActivity.
     */
    private var gc: GoodsCategory = GoodsCategory.Project

    @SuppressLint("SetTextI18n")
    private fun loadGoods() {
        // Clearing first makes each call a full rebuild, so the repeated calls from onResume, load
        // and delete never stack duplicate cards.
        adapter.clear()
        adapter.add(AddCardItem().bind {
            it.label().text = "添加 ${gc.label()}"
            it.icon().setImageResource(R.mipmap.add_center)
            it.icon().background = ResourcesCompat.getDrawable(
                    resources,
                    R.drawable.distribution_picture_dotted_frame,
                    theme
            )
        }.onClick { v ->
            val intent = Intent(this, MallGoodsAddActivity::class.java).putExtra("cate", gc.raw()
            )
            launch(this, intent)
        }.build())
        // Cards come from the repository's list at call time, and each card's click handlers
        // capture their own goods entry.
        for (goods in GoodsRepository.goods()) {
            adapter.add(GoodsCardItem().bind {
                it.card().background = ColorDrawable(Color.WHITE)
                it.cover().background = null
                it.cover().loadImage(imageUrl(goods.cover().url())) // 封面
                it.title().text = goods.title() // 标题
                it.price().text = MoneyFormat2.format(goods.price()) // 售价
                it.sold().text = "已售 ${goods.sold()}"
                it.share().setOnClickListener { v ->
                    shareGoods(goods, v)
                }
                it.profit().setOnClickListener { v ->
                    val intent = Intent(this, MallGoodsProfitShareLogsActivity::class.java).putExtra("gid", goods.gid())
                    launch(this, intent)
                }
                it.delete().setOnClickListener { v ->
                    AlertDialogBuilder(v.context).item("删除") {
                        DialogHelper.confirm(this, "警告", "确定删除么？") { _, _ ->
                            val lpd = KProgressHUD(this).show()
                            // On success the list is rebuilt from the repository; on failure only
                            // the HUD closes and the cards stay as they are.
                            goods.delete { suc ->
                                lpd.dismiss()
                                if (suc) loadGoods()
                            }
                        }
                    }.build().show()
                }
            }.build())
        }

        // This is checked after the loop, so when there are no goods the placeholder sits below
        // the add card.
        if (GoodsRepository.goods().isEmpty()) {
            adapter.add(EmptyItem("暂无售卖项", "").bind {
                it.icon().visibility = View.VISIBLE
                it.icon().setImageResource(R.mipmap.empty)
                it.container().background = null
                it.text().setTextColor(ColorUtils.getColor(R.color.muted))
            }.build())
        }
        adapter.refresh()
    }

    private fun shareGoods(goods: GoodsItem, view: View) {
        // Passes MiniProgramLauncher a goods page path that carries the goods id and the current
        // user's uid as origin_uid; the completion callback is empty.
        MiniProgramLauncher.launch("pages/mall/goods?a=1&s=1&gid=${goods.gid()}&origin_uid=${AppSession.current().user().uid()}")
        {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The adapter is attached before the category check, so it is in place even when the extra
        // fails to parse.
        adapter.attach(binding.recycler)
        gc = GoodsCategory.fromRaw(intent.getStringExtra("cate") ?: "") ?: return
        title = gc.label()
        intent.putExtra("title", title.toString())
        val lpd = KProgressHUD(this).show()
        // The HUD is dismissed whether or not the load succeeds; only a successful load triggers a
        // rebuild.
        GoodsRepository.load(gc) {
            lpd.dismiss()
            if (it) loadGoods()
        }
    }

    /**
     * Rebuilds from the repository each time the activity comes to the foreground, for example
     * back from MallGoodsAddActivity; on first start this may run before the load callback above.
     */
    override fun onResume() {
        super.onResume()
        loadGoods()
    }
}
