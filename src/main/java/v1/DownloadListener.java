/*
 * Callbacks of a DownloadTask: byte progress, status changes and queue moves for a DownloadItem,
 * and onComplete with the task's status and percent.
 */
package v1;

import session.DownloadTask;
import z1.DownloadItem;

/**
 * Hears a download task, always on the main thread. onComplete comes with every change of the
 * task's state.
 */
public interface DownloadListener {
    void onProgress(DownloadTask downloadTask, DownloadItem item, int written, int size);

    void onStatusChanged(DownloadTask downloadTask, DownloadItem item, int status);

    void onQueued(DownloadTask downloadTask, DownloadItem item, int queuePosition);

    void onComplete(DownloadTask downloadTask, int status, int percent);
}
