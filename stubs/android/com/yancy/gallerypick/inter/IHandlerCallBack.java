/*
 * Stand-in for the unserved library GalleryPick (com.yancy.gallerypick): what the picker reports.
 */
package com.yancy.gallerypick.inter;

import java.util.List;

public interface IHandlerCallBack {
    void onStart();

    void onSuccess(List<String> photoList);

    void onCancel();

    void onFinish();

    void onError();
}
