// Stand-in for the Google Drive API of Play services (play-services-drive is not served by any
// registry). A plain stand-in of a sign-in cloud service: only what NewsAir's AppSettings calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface DriveFolder {

    PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
            DriveContents contents);

    interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }
}
