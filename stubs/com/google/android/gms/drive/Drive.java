// Stand-in for the Google Drive API of Play services (play-services-drive is not served by any
// registry). A plain stand-in of a sign-in cloud service: only what NewsAir's AppSettings calls.
package com.google.android.gms.drive;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;

/**
 * Entry point: {@link #API} for GoogleApiClient.Builder.addApi, {@link #SCOPE_APPFOLDER} for
 * addScope, and {@link #DriveApi}. There is no Drive service on this device, so a client never
 * connects and every DriveApi call throws IllegalStateException.
 */
public final class Drive {

    private static final Api.ClientKey<DriveClient> CLIENT_KEY = new Api.ClientKey<DriveClient>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>(
            "Drive.API",
            new Api.AbstractClientBuilder<DriveClient, Api.ApiOptions.NoOptions>() {
                @Override
                public DriveClient buildClient(Context context, Looper looper, ClientSettings settings,
                        Api.ApiOptions.NoOptions options,
                        GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener listener) {
                    return new DriveClient(context, looper, settings, callbacks, listener);
                }
            },
            CLIENT_KEY);

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    public static final DriveApi DriveApi = new UnavailableDriveApi();

    private Drive() {
    }

    /** The per-GoogleApiClient client of the Drive API; its service is never there. */
    static final class DriveClient extends GmsClient<IInterface> {
        /** Service id handed to GmsClient; any fixed number does. */
        private static final int SERVICE_ID = 11;

        DriveClient(Context context, Looper looper, ClientSettings settings,
                GoogleApiClient.ConnectionCallbacks callbacks,
                GoogleApiClient.OnConnectionFailedListener listener) {
            super(context, looper, SERVICE_ID, settings, callbacks, listener);
        }

        /** No Drive service can be bound here: report at once that the API is unavailable. */
        @Override
        public void connect(ConnectionProgressReportCallbacks callbacks) {
            callbacks.onReportServiceBinding(new ConnectionResult(ConnectionResult.API_UNAVAILABLE));
        }

        @Override
        protected String getStartServiceAction() {
            return "com.google.android.gms.drive.START";
        }

        @Override
        protected String getServiceDescriptor() {
            return "com.google.android.gms.drive.IDriveService";
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            throw new IllegalStateException("Drive is not available");
        }
    }

    /** DriveApi used when no Drive service exists: every call fails. */
    static final class UnavailableDriveApi implements DriveApi {
        private static IllegalStateException unavailable() {
            return new IllegalStateException("Drive is not available");
        }

        @Override
        public DriveFolder getAppFolder(GoogleApiClient client) {
            throw unavailable();
        }

        @Override
        public PendingResult<MetadataBufferResult> query(GoogleApiClient client,
                com.google.android.gms.drive.query.Query query) {
            throw unavailable();
        }

        @Override
        public DriveFile getFile(GoogleApiClient client, DriveId id) {
            throw unavailable();
        }

        @Override
        public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
            throw unavailable();
        }
    }
}
