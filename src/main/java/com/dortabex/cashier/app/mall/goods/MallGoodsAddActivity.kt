/*
 * Opens the form for adding a goods entry. The "cate" extra is parsed into a GoodsCategory, and a
 * new entry of that category is made the repository's editing entry. The form fragment for that
 * category is then put in the container, after the editing entry is in place.
 */
package com.dortabex.cashier.app.mall.goods

import android.os.Bundle
import com.dortabex.cashier.R
import com.dortabex.cashier.application.BaseActivity
import repository.GoodsRepository
import repository.GoodsRepository.GoodsCategory
import goodsform.CountingCardFragment
import goodsform.GroupFragment
import goodsform.GroupPickFragment
import goodsform.ProductFragment
import goodsform.ProjectFragment

class MallGoodsAddActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fragment)

        // A missing extra becomes an empty string; if fromRaw yields null, the activity stops with
        // an empty container.
        val gc = GoodsCategory.fromRaw(intent.getStringExtra("cate") ?: "") ?: return

        title = "添加" + gc.label()
        intent.putExtra("title", title.toString())
        // start editing a fresh goods entry of this category
        GoodsRepository.setEditing(GoodsRepository.newGoods(gc))
        supportFragmentManager.beginTransaction()
                .replace(R.id.fragment, when (gc) {
                    GoodsCategory.Project -> ProjectFragment()
                    GoodsCategory.Product -> ProductFragment()
                    GoodsCategory.CountingCard -> CountingCardFragment()
                    GoodsCategory.Group -> GroupFragment()
                    GoodsCategory.GroupPick -> GroupPickFragment()
                }, "main").commit()
    }
}
