// Stand-in for the Google Drive API of Play services (play-services-drive is not served by any
// registry). A plain stand-in of a sign-in cloud service: only what NewsAir's AppSettings calls.
package com.google.android.gms.drive.query;

/** Fields a query can be sorted by. */
public enum SortableField {
    CREATED_DATE
}
