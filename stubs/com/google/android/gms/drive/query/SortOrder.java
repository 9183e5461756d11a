// Stand-in for the Google Drive API of Play services (play-services-drive is not served by any
// registry). A plain stand-in of a sign-in cloud service: only what NewsAir's AppSettings calls.
package com.google.android.gms.drive.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The fields a query's results are sorted by, each descending. */
public final class SortOrder {

    private final List<SortableField> descendingFields;

    private SortOrder(List<SortableField> descendingFields) {
        this.descendingFields = Collections.unmodifiableList(new ArrayList<SortableField>(descendingFields));
    }

    public List<SortableField> getDescendingFields() {
        return descendingFields;
    }

    public static final class Builder {
        private final List<SortableField> descendingFields = new ArrayList<SortableField>();

        public Builder addSortDescending(SortableField field) {
            descendingFields.add(field);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(descendingFields);
        }
    }
}
