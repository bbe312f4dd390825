package kotlinx.android.synthetic.main.activity_cplayer

import android.app.Activity
import android.widget.ImageView
import android.widget.ProgressBar
import com.dortabex.cashier.R
import com.yqritc.scalablevideoview.ScalableVideoView

// The views of layout activity_cplayer, as the synthetic imports of its activities read them.
val Activity.cplayer_vv: ScalableVideoView get() = findViewById(R.id.cplayer_vv)
val Activity.cplayer_close_btn: ImageView get() = findViewById(R.id.cplayer_close_btn)
val Activity.cplayer_progress: ProgressBar get() = findViewById(R.id.cplayer_progress)
