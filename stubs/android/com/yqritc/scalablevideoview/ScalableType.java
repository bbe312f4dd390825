/*
 * Stand-in for the unserved library Android-ScalableVideoView (com.yqritc.scalablevideoview): how the video
 * is scaled into the view (the common types of the library's enum).
 */
package com.yqritc.scalablevideoview;

public enum ScalableType {
    NONE,
    FIT_XY,
    FIT_START,
    FIT_CENTER,
    FIT_END,
    CENTER_CROP,
    CENTER_INSIDE
}
