/*
 * Stand-in for the unserved library GalleryPick: holds the current config; open() starts
 * GalleryPickActivity, which lets the user pick (or shoot) one image and reports its file path to the
 * config's IHandlerCallBack.
 */
package com.yancy.gallerypick.config;

import android.app.Activity;
import android.content.Intent;

import com.yancy.gallerypick.activity.GalleryPickActivity;

public class GalleryPick {
    private static final GalleryPick INSTANCE = new GalleryPick();
    private GalleryConfig galleryConfig;

    public static GalleryPick getInstance() {
        return INSTANCE;
    }

    public GalleryConfig getGalleryConfig() {
        return galleryConfig;
    }

    public GalleryPick setGalleryConfig(GalleryConfig config) {
        this.galleryConfig = config;
        return this;
    }

    public void open(Activity mActivity) {
        if (galleryConfig == null || galleryConfig.getImageLoader() == null) return;
        mActivity.startActivity(new Intent(mActivity, GalleryPickActivity.class));
    }
}
