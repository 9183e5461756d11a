// Stand-in for the Google Drive API of Play services (play-services-drive is not served by any
// registry). A plain stand-in of a sign-in cloud service: only what NewsAir's AppSettings calls.
package com.google.android.gms.drive.query;

/** The order of a query's results; nothing reads it, as no query ever runs. */
public final class SortOrder {

    public static final class Builder {
        public Builder addSortDescending(SortableField field) {
            return this;
        }

        public SortOrder build() {
            return new SortOrder();
        }
    }
}
