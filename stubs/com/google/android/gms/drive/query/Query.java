// Stand-in for the Google Drive API of Play services (play-services-drive is not served by any
// registry). A plain stand-in of a sign-in cloud service: only what NewsAir's AppSettings calls.
package com.google.android.gms.drive.query;

/** A file query; nothing reads it, as no query ever runs. */
public final class Query {

    public static final class Builder {
        public Builder setSortOrder(SortOrder sortOrder) {
            return this;
        }

        public Query build() {
            return new Query();
        }
    }
}
