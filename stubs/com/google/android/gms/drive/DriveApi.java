// Stand-in for the Google Drive API of Play services (play-services-drive is not served by any
// registry). A plain stand-in of a sign-in cloud service: only what NewsAir's AppSettings calls.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

public interface DriveApi {

    DriveFolder getAppFolder(GoogleApiClient client);

    PendingResult<MetadataBufferResult> query(GoogleApiClient client, Query query);

    DriveFile getFile(GoogleApiClient client, DriveId id);

    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client);

    interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }
}
