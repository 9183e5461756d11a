// Stand-in for the Google Drive API of Play services (play-services-drive is not served by any
// registry). A plain stand-in of a sign-in cloud service: only what NewsAir's AppSettings calls.
package com.google.android.gms.drive;

import java.io.InputStream;
import java.io.OutputStream;

/** The bytes of a Drive file, read or written through streams. */
public interface DriveContents {

    InputStream getInputStream();

    OutputStream getOutputStream();
}
