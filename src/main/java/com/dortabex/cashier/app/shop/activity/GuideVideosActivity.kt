/*
 * Shows video lessons grouped by category in a vertical RecyclerView. onCreate wires the adapter
 * and calls loadVideos. loadVideos requests "video" from ApiClient behind a progress HUD, then
 * flattens each category into a header row (cate 0) followed by its video rows (cate 1), and
 * refreshes the adapter. The adapter uses each entry's cate as its view type, so one value picks
 * both the inflated layout and the binding branch. Tapping a video row opens CPlayerActivity with
 * that row's video.
 */
package com.dortabex.cashier.app.shop.activity

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.kaopiz.kprogresshud.KProgressHUD
import com.fenbenor.extension.forEachJson
import com.dortabex.cashier.utils.ApiClient
import app.adapter.MessageRecyclerAdapter
import app.adapter.MessageViewHolder
import kotlinx.android.synthetic.main.activity_recycler.*
import org.json.JSONArray
import org.json.JSONObject

class GuideVideosActivity : com.dortabex.cashier.application.BaseActivity() {

    /**
     * cate picks the row kind: 0 is a section header and 1 is a video card. Any other value gets a
     * bare View and no binding.
     */
    private data class VideoEntry(val cate:Int=0,val title:String="",val video:String="",val fontColor: String="000000")

    private val adapter = object : MessageRecyclerAdapter() {

        override fun getItemCount(): Int = items.size

        val items = mutableListOf<VideoEntry>()
        /**
         * The entry's cate is returned as the view type, so onCreateViewHolder receives it as i.
         */
        override fun getItemViewType(i: Int): Int = items[i].cate

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): MessageViewHolder {
            val view = when (i) {
                0 -> {
                    LayoutInflater
                        .from(parent.context)
                        .inflate(com.dortabex.cashier.R.layout.cell_section, parent, false)

                }
                1-> {
                    LayoutInflater
                        .from(parent.context)
                        .inflate(com.dortabex.cashier.R.layout.card_video_thumb, parent, false)
                }
                else -> View(parent.context)
            }
            return MessageViewHolder(view)
        }

        override fun onBindViewHolder(vh: MessageViewHolder, i: Int) {
            val data = items[i]
            // This branches on the holder's type rather than data.cate. They agree because both
            // come from getItemViewType for the same position.
            when(vh.itemViewType){
                0->{
                    val title = vh.itemView.findViewById<TextView>(com.dortabex.cashier.R.id.cell_section_title)
                    title.text = data.title
                }
                1->{
                    val title = vh.itemView.findViewById<TextView>(com.dortabex.cashier.R.id.card_video_thumb_title)
                    title.text = data.title
                    try {
                        // The stored color may lack a leading "#", so "ff0000" becomes "#ff0000".
                        // An empty or malformed value makes parseColor throw, which is caught
                        // below, and the text keeps whatever color the recycled view already had.
                        title.setTextColor(Color.parseColor(if(data.fontColor.startsWith("#")) data.fontColor else "#${data.fontColor}"))
                    }catch (e:Exception){
                        e.printStackTrace()
                    }
                    // The listener is set again on every bind, so a recycled view opens the video
                    // of the row it now shows.
                    vh.itemView.setOnClickListener {
                        startActivity(Intent(this@GuideVideosActivity,CPlayerActivity::class.java).putExtra("video",data.video))
                    }
                }
            }
        }
    }


    private fun loadVideos(){
        val hud = KProgressHUD(this)
        hud.show()
        ApiClient.instance.get("video", null){code, message, data ->
            hud.dismiss()
            // The list is cleared inside the callback, so each response replaces the rows instead
            // of appending to them. Until the response arrives, the old rows stay visible.
            adapter.items.clear()
            if(code==0 && data is JSONArray){
                data.forEachJson {
                    if(it is JSONObject){
                        // A header row carries the category name in title and has no video.
                        adapter.items.add(VideoEntry(cate = 0, title = it.optString("cate"), video = "", fontColor = ""))
                        // Every video in the category inherits this color; it falls back to
                        // "000000" when "color" is absent.
                        val color = it.optString("color","000000")
                        // A category with no "list" adds only its header row, like the optString
                        // reads around it.
                        it.optJSONArray("list")?.forEachJson {
                            if(it is JSONObject){
                                adapter.items.add(VideoEntry(cate =  1, title = it.optString("title"), video = it.optString("video"),fontColor = color))
                            }
                        }
                    }
                }
                // This is reached when the array is empty or holds no JSON objects, so the user
                // sees a placeholder header instead of a blank list.
                if(adapter.items.size==0){
                    adapter.items.add(VideoEntry(cate =  0, title = "暂无视频", video = "", fontColor = ""))
                }
            }else{
                adapter.items.add(VideoEntry(cate =  0, title = "暂无视频", video = "", fontColor = ""))
            }
            // A full refresh is used because the whole row set was rebuilt.
            adapter.notifyDataSetChanged()
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.dortabex.cashier.R.layout.activity_recycler)
        title = "视频课程"
        // This runs after title is assigned, so the extra carries that title.
        intent.putExtra("title", title.toString())

        recycler.layoutManager = LinearLayoutManager(this)
        recycler.adapter = adapter
        loadVideos()
    }
}
