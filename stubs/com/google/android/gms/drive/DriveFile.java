// Stand-in for the Google Drive API of Play services (play-services-drive is not served by any
// registry). A plain stand-in of a sign-in cloud service: only what NewsAir's AppSettings calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile {

    int MODE_READ_ONLY = 1;

    PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            DownloadProgressListener listener);

    DriveId getDriveId();

    /** Told how far a download has got; may be null where open is called. */
    interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }
}
