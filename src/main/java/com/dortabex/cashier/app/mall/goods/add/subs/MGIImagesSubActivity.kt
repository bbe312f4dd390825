/*
 * Lets the user edit the draft goods' main image and detail images in a half sheet. loadImages
 * builds an ImageGroupAdapter with two groups from GoodsRepository.store.draft and turns stored
 * paths into full URLs for display. Its saver turns the edited URLs back into relative paths,
 * writes them to the draft, saves the store and reports success.
 */
package com.dortabex.cashier.app.mall.goods.add.subs

import android.os.Bundle
import com.blankj.utilcode.util.ScreenUtils
import com.dortabex.cashier.extension.toImageUrl as fullUrl
import com.dortabex.cashier.extension.relativeUrl
import jb.HalfSheetActivity
import repository.GoodsRepository
import pd.ImageGroupAdapter

class MGIImagesSubActivity : HalfSheetActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Two thirds of ScreenUtils.getScreenHeight(), for example 1800 gives 1200.
        binding.halfRecycler.layoutParams.height = ScreenUtils.getScreenHeight() * 2 / 3
        intent.putExtra("title", "图片管理")
        binding.titleView.text = ""
        loadImages()
    }

    private fun loadImages() {
        // The guard makes the groups get built only once for this recycler.
        if (binding.halfRecycler.adapter != null) return

        val adapter = ImageGroupAdapter(this, 3)
            .addGroup(
                ImageGroupAdapter.ImageGroup(
                    "主图", 1,
                    if (GoodsRepository.store.draft.mainImage.isBlank()) mutableListOf() else mutableListOf(
                        ImageGroupAdapter.ImageItem(fullUrl(GoodsRepository.store.draft.mainImage))
                    )
                )
            )
            .addGroup(
                ImageGroupAdapter.ImageGroup(
                    "详情图【长按图片拖拽可调整顺序】", 5,
                    GoodsRepository.store.draft.images.map { ImageGroupAdapter.ImageItem(fullUrl(it)) }.toMutableList())
            ).setSaver { groups, ok ->
                GoodsRepository.store.draft.mainImage = ""
                // The main image is cleared first, so an emptied first group saves a blank path.
                // groups[0] and groups[1] follow the addGroup order above.
                if (groups[0].items.firstOrNull() != null) GoodsRepository.store.draft.mainImage =
                    relativeUrl(groups[0].items.first().url)
                // Detail images are stored in the group's current item order.
                GoodsRepository.store.draft.images = groups[1].items.map { it -> relativeUrl(it.url) }
                GoodsRepository.store.save()
                ok(true)
            }

        adapter.attach(binding.halfRecycler)
    }
}
