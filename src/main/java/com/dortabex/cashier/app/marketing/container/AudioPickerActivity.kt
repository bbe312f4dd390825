/*
 * Lets the user choose one audio track from a JSON list, with a play or stop preview for each row.
 * onCreate parses the "audios_json" extra into MAudio entries and gives each one a looping
 * MediaPlayer for its URL. It then restores any earlier choice from the "current" extra and builds
 * the list. The fields player and currentUrl track the single track being previewed, selectedAudio
 * holds the choice, and populateAdapter rebuilds every row from these after each change. Choosing
 * a row writes "current" onto the intent and sets RESULT_OK, and all players are released in
 * onDestroy.
 */
package com.dortabex.cashier.app.marketing.container

import android.app.Activity
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.dortabex.cashier.application.BaseActivity
import cells.AudioCell
import od.CellBinder
import od.ItemAdapter
import od.SpacerItem
import com.blankj.utilcode.util.LogUtils
import com.dortabex.cashier.R
import com.dortabex.cashier.extension.ColorUtils
import ld.ActivityAccountSettingBinding
import rd.ApiJson
import rd.DialogHelper
import rd.Theme
import kotlinx.serialization.builtins.ListSerializer
import com.dortabex.cashier.model.Audio as AudioInfo
import kb.ViewHolder

class AudioPickerActivity : BaseActivity() {
    /**
     * A track together with its preview player. Every construction here passes prepared = false,
     * so each play tap goes through the prepareAsync branch.
     */
    data class MAudio(
        val post: String,
        val singer: String,
        val title: String,
        val url: String,
        var mp: MediaPlayer?,
        val prepared: Boolean,
    ) {
        companion object
    }

    /**
     * Draws the check mark when this track's URL equals the selected one. Matching by URL lets a
     * restored selection, which has no player, still mark its row.
     */
    inner class AudioCellBinder(
        private val audio: MAudio,
        private val activity: AudioPickerActivity
    ) : CellBinder {
        override fun bind(rvh: ViewHolder, position: Int) {
            val icon =
                rvh.itemView.findViewById<ImageView>(R.id.cell_check_check)
            icon.imageTintList =
                ColorUtils.getColorStateList(Theme.getPrimaryColorRes())
            icon.visibility =
                if (audio.url == activity.selectedAudio?.url) View.VISIBLE else View.GONE

            rvh.itemView.findViewById<ImageView>(R.id.cell_check_icon).apply {
                this.isClickable = true
                this.setOnClickListener {
                    // mp is assigned for every entry in onCreate before the list is first built.
                    // Stopping a playing track clears currentUrl so no row shows the stop icon.
                    if (audio.mp!!.isPlaying) {
                        audio.mp?.stop()
                        activity.currentUrl = ""
                        this.setImageResource(R.mipmap.play)
                    } else {
                        try {
                            // Stops the previous preview. MediaPlayer throws IllegalStateException
                            // if stop is called in a state that does not allow it, for example on
                            // a player that was never prepared.
                            activity.player?.stop()
                        } catch (e: IllegalStateException) {
                            e.printStackTrace()
                        }
                        activity.player = audio.mp
                        activity.currentUrl = audio.url
                        if (audio.prepared) {
                            audio.mp?.start()
                            this.setImageResource(R.mipmap.stop)
                        } else {
                            this.setImageResource(R.mipmap.waiting)
                            // 启动播放器
                            try {
                                audio.mp?.prepareAsync()
                                // Starts only if this track is still the current one when
                                // preparation ends. For example, tapping A and then B before A is
                                // ready leaves A prepared but silent.
                                audio.mp?.setOnPreparedListener {
                                    if (activity.currentUrl == audio.url) {
                                        audio.mp?.start()
                                    }
                                    activity.populateAdapter()
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        activity.populateAdapter()
                    }
                }
            }
        }
    }

    private val adapter = ItemAdapter()
    private var audios = listOf<MAudio>()
    private var selectedAudio: MAudio? = null
    private var player: MediaPlayer? = null
    private var currentUrl = ""
    /**
     * Clears and rebuilds all rows, then adds a 66-high spacer at the end. With three tracks and
     * currentUrl equal to the second URL, the icons read play, stop, play, giving four items in
     * total.
     */
    private fun populateAdapter() {
        adapter.clear()
        audios.forEachIndexed { it, item ->
            LogUtils.i(it,currentUrl == item.url)
            val itm = if (currentUrl == item.url) R.mipmap.stop else R.mipmap.play
            adapter.add(
                AudioCell(item.title, item.singer)
                    .icon(itm)
                    .onClick {
                        selectedAudio = audios[it]
                        // Stored on the activity's intent under the same key read at startup, so
                        // the result carries the chosen track.
                        intent.putExtra(
                            "current", AudioInfo(
                                selectedAudio!!.post,
                                selectedAudio!!.singer,
                                selectedAudio!!.title,
                                selectedAudio!!.url,
                            )
                        )
                        setResult(Activity.RESULT_OK, intent)
                        populateAdapter()
                    }
                    .binder(AudioCellBinder(item, this))
                    .build()
            )
        }
        adapter.add(
            SpacerItem(" ").height(66f).build()
        )
        adapter.refresh()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees every player created in onCreate, whether or not it was ever prepared.
        audios.forEach {
            it.mp?.release()
        }
    }

    private lateinit var binding: ActivityAccountSettingBinding
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        this.title = "选择音乐"
        intent.putExtra("title", this.title.toString())

        adapter.attachTo(binding.recycler)

        try {
            // A missing extra is parsed as "", which throws. The catch shows the error message and
            // closes the screen.
            val audios = ApiJson.fromJson<List<AudioInfo>>(
                ListSerializer(AudioInfo.serializer()), intent.getStringExtra("audios_json") ?: ""
            )
            this.audios = audios.map {
                MAudio(it.post, it.singer, it.title, it.url, null, false)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            DialogHelper.showError(e.message)
            this.onBackPressed()
            return
        }

        // An empty list closes the screen without a message.
        if (audios.size < 1) {
            this.onBackPressed()
            return
        }

        // Only the data source is set here. Preparation waits until the play icon is tapped.
        audios.forEach {
            it.mp = MediaPlayer().apply {
                this.setDataSource(it.url)
                this.isLooping = true
            }
        }

        (intent.getSerializableExtra("current") as? AudioInfo)?.let {
            // Built with no player, because only its URL is compared when rows are drawn.
            selectedAudio = MAudio(it.post, it.singer, it.title, it.url, null, false)
        }

        populateAdapter()
    }
}
