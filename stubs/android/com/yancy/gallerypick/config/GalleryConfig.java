/*
 * Stand-in for the unserved library GalleryPick: the picker's settings (image loader, callback, FileProvider
 * authority, crop, camera), built with GalleryConfig.Builder.
 */
package com.yancy.gallerypick.config;

import com.yancy.gallerypick.inter.IHandlerCallBack;
import com.yancy.gallerypick.inter.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GalleryConfig {
    private final ImageLoader imageLoader;
    private final IHandlerCallBack iHandlerCallBack;
    private final String provider;
    private final boolean crop;
    private final boolean isOpenCamera;
    private final boolean multiSelect;
    private final int maxSize;
    private final List<String> pathList;
    private final String filePath;

    private GalleryConfig(Builder b) {
        imageLoader = b.imageLoader;
        iHandlerCallBack = b.iHandlerCallBack;
        provider = b.provider;
        crop = b.crop;
        isOpenCamera = b.isOpenCamera;
        multiSelect = b.multiSelect;
        maxSize = b.maxSize;
        pathList = b.pathList;
        filePath = b.filePath;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public IHandlerCallBack getIHandlerCallBack() {
        return iHandlerCallBack;
    }

    public String getProvider() {
        return provider;
    }

    public boolean isCrop() {
        return crop;
    }

    public boolean isOpenCamera() {
        return isOpenCamera;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public List<String> getPathList() {
        return pathList;
    }

    public String getFilePath() {
        return filePath;
    }

    public static class Builder {
        private ImageLoader imageLoader;
        private IHandlerCallBack iHandlerCallBack;
        private String provider;
        private boolean crop = false;
        private boolean isOpenCamera = false;
        private boolean multiSelect = false;
        private int maxSize = 9;
        private List<String> pathList = new ArrayList<>();
        private String filePath = "/Gallery/Pictures";

        public Builder imageLoader(ImageLoader imageLoader) {
            this.imageLoader = imageLoader;
            return this;
        }

        public Builder iHandlerCallBack(IHandlerCallBack iHandlerCallBack) {
            this.iHandlerCallBack = iHandlerCallBack;
            return this;
        }

        public Builder provider(String provider) {
            this.provider = provider;
            return this;
        }

        public Builder crop(boolean crop) {
            this.crop = crop;
            return this;
        }

        public Builder isOpenCamera(boolean isOpenCamera) {
            this.isOpenCamera = isOpenCamera;
            return this;
        }

        public Builder multiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
            return this;
        }

        public Builder multiSelect(boolean multiSelect, int maxSize) {
            this.multiSelect = multiSelect;
            this.maxSize = maxSize;
            return this;
        }

        public Builder pathList(List<String> pathList) {
            this.pathList = pathList == null ? new ArrayList<String>() : pathList;
            return this;
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public GalleryConfig build() {
            return new GalleryConfig(this);
        }
    }
}
