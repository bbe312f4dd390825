/*
 * Stand-in for the unserved library GalleryPick: the picking screen. It asks the system for one image
 * (ACTION_GET_CONTENT, or ACTION_IMAGE_CAPTURE through the config's FileProvider when isOpenCamera is set
 * and a camera app exists), copies a picked content image into the app's cache, and reports the file path
 * through the callback: onStart, then onSuccess([path]) or onCancel/onError, then onFinish. No cropping
 * is done: the picked image is handed back as it is.
 */
package com.yancy.gallerypick.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.yancy.gallerypick.config.GalleryConfig;
import com.yancy.gallerypick.config.GalleryPick;
import com.yancy.gallerypick.inter.IHandlerCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class GalleryPickActivity extends Activity {
    private static final int REQUEST_PICK = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final String KEY_CAMERA_FILE = "cameraFile";
    private String cameraFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            cameraFile = savedInstanceState.getString(KEY_CAMERA_FILE);
            return;
        }
        GalleryConfig config = GalleryPick.getInstance().getGalleryConfig();
        IHandlerCallBack cb = config == null ? null : config.getIHandlerCallBack();
        if (cb != null) cb.onStart();
        if (config != null && config.isOpenCamera() && config.getProvider() != null) {
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (camera.resolveActivity(getPackageManager()) != null) {
                try {
                    File file = new File(getCacheDir(), "gallery_pick_" + System.currentTimeMillis() + ".jpg");
                    Uri uri = FileProvider.getUriForFile(this, config.getProvider(), file);
                    camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    camera.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cameraFile = file.getAbsolutePath();
                    startActivityForResult(camera, REQUEST_CAMERA);
                    return;
                } catch (RuntimeException e) {
                    cameraFile = null;
                }
            }
        }
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.setType("image/*");
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(pick, REQUEST_PICK);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_CAMERA_FILE, cameraFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        GalleryConfig config = GalleryPick.getInstance().getGalleryConfig();
        IHandlerCallBack cb = config == null ? null : config.getIHandlerCallBack();
        if (resultCode != RESULT_OK) {
            if (cb != null) cb.onCancel();
        } else {
            String path = null;
            if (requestCode == REQUEST_CAMERA) {
                path = cameraFile;
            } else if (data != null && data.getData() != null) {
                path = copyToCache(data.getData());
            }
            if (cb != null) {
                if (path != null) {
                    List<String> list = new ArrayList<>();
                    list.add(path);
                    cb.onSuccess(list);
                } else {
                    cb.onError();
                }
            }
        }
        if (cb != null) cb.onFinish();
        finish();
    }

    private String copyToCache(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        File out = new File(getCacheDir(), "gallery_pick_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream os = new FileOutputStream(out)) {
            if (in == null) return null;
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            return out.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }
}
