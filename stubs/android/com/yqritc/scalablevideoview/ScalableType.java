/*
 * Stand-in for the unserved library Android-ScalableVideoView (com.yqritc.scalablevideoview): how the video
 * is scaled into the view (NONE, the default, keeps its size; FIT_CENTER fits it centred).
 */
package com.yqritc.scalablevideoview;

public enum ScalableType {
    NONE,
    FIT_CENTER
}
