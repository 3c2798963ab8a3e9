/*
 * Notified once a cache upload pass has finished.
 */
package com.cm.base.infoc.callback;

public interface UploadCallback {
    void onComplete();
}
