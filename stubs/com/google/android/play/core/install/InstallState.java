/*
 * Stand-in for Google Play's install state (an app store, not rebuilt here).
 */
package com.google.android.play.core.install;

public class InstallState {

    private final int status;
    private final long bytesDownloaded;
    private final long totalBytesToDownload;

    public InstallState(int status, long bytesDownloaded, long totalBytesToDownload) {
        this.status = status;
        this.bytesDownloaded = bytesDownloaded;
        this.totalBytesToDownload = totalBytesToDownload;
    }

    /** Install status. */
    public int c() {
        return status;
    }

    /** Bytes downloaded. */
    public long a() {
        return bytesDownloaded;
    }

    /** Total bytes to download. */
    public long e() {
        return totalBytesToDownload;
    }
}
