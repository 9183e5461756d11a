// Stand-in for the Google Drive API of Play services (play-services-drive is not served by any
// registry). A plain stand-in of a sign-in cloud service: only what NewsAir's AppSettings calls.
package com.google.android.gms.drive;

import java.util.Date;

/** What a query tells about one file. */
public final class Metadata {

    private final String title;
    private final Date createdDate;
    private final DriveId driveId;

    public Metadata(String title, Date createdDate, DriveId driveId) {
        this.title = title;
        this.createdDate = createdDate;
        this.driveId = driveId;
    }

    public String getTitle() {
        return title;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public DriveId getDriveId() {
        return driveId;
    }
}
