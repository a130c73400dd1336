/*
 * Mutable progress, size, status and queue position of one download, set through the setters and
 * read through the getters.
 */
package z1;

/**
 * The file of a running or last download. Status: 0 preparing, 3 downloading, 6 finishing,
 * -1 failed or cancelled. Queue position 0 is the running or next download.
 */
public class DownloadItem {
    /**
     * volatile, so a value set on one thread is seen by reads on another; queuePosition is not
     * volatile.
     */
    private volatile int progress;
    private volatile int size;
    private volatile int status;
    private int queuePosition;

    public int getProgress() {
        return progress;
    }

    public int getSize() {
        return size;
    }

    public int getStatus() {
        return status;
    }

    public int getQueuePosition() {
        return queuePosition;
    }

    public void setProgress(int progress, int size) {
        this.progress = progress;
        this.size = size;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setQueuePosition(int queuePosition) {
        this.queuePosition = queuePosition;
    }
}
