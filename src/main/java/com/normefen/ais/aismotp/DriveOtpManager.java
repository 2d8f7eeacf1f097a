/*
 * Keeps token text files in one Drive folder that is found by name. prepareAccount checks Play
 * services, the chosen account and the network. Each of listTokens, downloadToken and uploadToken
 * then runs a DriveTask: the task builds a Drive client from the shared credential on a worker
 * thread and runs its work step there. In onPostExecute, on the main thread, it sends the answer,
 * the error or an authorization request to the NavigationListener. The credential gets its account
 * only in prepareAccount, so the tasks rely on that method having answered true first.
 */
package com.normefen.ais.aismotp;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Token files on Google Drive, kept in the app's own folder: lists, downloads and uploads them
 * and reports to the screen through its NavigationListener.
 */
@SuppressWarnings("deprecation")
public class DriveOtpManager {
    /**
     * The folder is looked up by name on every call and is created at the Drive root on the first
     * upload when none exists; findFolder takes the first non-trashed folder with this name,
     * wherever it sits.
     */
    private static final String folderName = "AISMOTP";
    private static final String folderType = "application/vnd.google-apps.folder";
    /**
     * Built with only the DRIVE_FILE scope, which limits Drive access to files this app created or
     * opened; it holds no account until prepareAccount sets one.
     */
    public GoogleAccountCredential credential;
    private final Activity activity;
    private final NavigationListener listener;

    public DriveOtpManager(Activity activity, NavigationListener listener, EasyPermissions.PermissionCallbacks callbacks) {
        this.activity = activity;
        this.listener = listener;
        this.credential = GoogleAccountCredential.usingOAuth2(activity.getApplicationContext(),
                Collections.singletonList(DriveScopes.DRIVE_FILE));
    }

    /**
     * True when Play services, the Google account and the network are ready; otherwise starts
     * what is missing (requests 1002, 1003, 1000) and answers false.
     */
    public boolean prepareAccount() {
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        int status = availability.isGooglePlayServicesAvailable(activity);
        // Play services are checked first. A resolvable problem shows Google's dialog under
        // request 1002 and anything else shows a failure text; both answer false, so nothing
        // further is checked.
        if (status != ConnectionResult.SUCCESS) {
            if (availability.isUserResolvableError(status))
                availability.getErrorDialog(activity, status, 1002).show();
            else
                listener.showFailure(LanguageClass.translate("requiregoogleplay"));
            return false;
        }
        // Runs only while no account is chosen; once one is set, later calls skip straight to the
        // network check.
        if (credential.getSelectedAccountName() == null) {
            // Reading accounts needs GET_ACCOUNTS. The request goes out under 1003, and the caller
            // has to call prepareAccount again after it is granted.
            if (!EasyPermissions.hasPermissions(activity, Manifest.permission.GET_ACCOUNTS)) {
                EasyPermissions.requestPermissions(activity, LanguageClass.translate("requestgetaccount"), 1003, Manifest.permission.GET_ACCOUNTS);
                return false;
            }
            String accountName = PreferenceManager.getDefaultSharedPreferences(activity).getString("accountName", null);
            // Restores the name saved under "accountName" in the default preferences; this class
            // never writes that key.
            if (accountName != null) credential.setSelectedAccountName(accountName);
            // Checked again because the credential still has no account when nothing was saved or
            // when the saved name matches no account on the device; the chooser then opens under
            // request 1000.
            if (credential.getSelectedAccountName() == null) {
                listener.launchIntent(credential.newChooseAccountIntent(), 1000);
                return false;
            }
        }
        // getActiveNetworkInfo answers null when there is no active network, and that counts as
        // offline, the same as a network that is not connected.
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            listener.showFailure(LanguageClass.translate("nonetwork"));
            return false;
        }
        return true;
    }

    /** Answers showToast("name^id|name^id…"), or a message when there is nothing to list. */
    public void listTokens() {
        new DriveTask("filegetfail") {
            @Override
            String work(Drive drive) throws Exception {
                // A missing folder or an empty folder gives a translated message instead of a
                // list. The message reaches showToast by the same path as a list, so the receiver
                // has to tell the two apart.
                String folderId = findFolder(drive);
                if (folderId == null) return LanguageClass.translate("appfoldernotfound");
                // Only direct, non-trashed children of the app folder are listed, and only their
                // id and name are fetched.
                List<File> files = drive.files().list().setQ("'" + folderId + "' in parents and trashed = false")
                        .setFields("files(id, name)").execute().getFiles();
                if (files == null || files.isEmpty()) return LanguageClass.translate("nofilesfound");
                StringBuilder list = new StringBuilder();
                // A separator goes before every entry except the first, so files a (id 1) and b
                // (id 2) give "a^1|b^2".
                for (File file : files) list.append(list.length() > 0 ? "|" : "").append(file.getName()).append('^').append(file.getId());
                return list.toString();
            }

            @Override
            void done(String result) {
                listener.showToast(result);
            }
        }.execute();
    }

    /** Hands the file's content to showWarning. */
    public void downloadToken(final String fileId) {
        new DriveTask("filedownloadfail") {
            @Override
            String work(Drive drive) throws Exception {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                // The file's media content is written into the buffer and decoded as UTF-8 before
                // it goes to showWarning.
                drive.files().get(fileId).executeMediaAndDownloadTo(content);
                return content.toString("UTF-8");
            }

            @Override
            void done(String result) {
                listener.showWarning(result);
            }
        }.execute();
    }

    /** Stores the file in the app's folder; answers showMessage("ok") or the error. */
    public void uploadToken(final String name, final String data) {
        // There is no fail key, so an error's message reaches done and showMessage in place of
        // "ok".
        new DriveTask(null) {
            @Override
            String work(Drive drive) throws Exception {
                String folderId = findFolder(drive);
                // The folder is created without a parent, so it lands at the Drive root.
                if (folderId == null)
                    folderId = drive.files().create(new File().setName(folderName).setMimeType(folderType)).setFields("id").execute().getId();
                // A new file is created on every call, so uploading the same name twice leaves two
                // files with that name in the folder.
                drive.files().create(new File().setName(name).setParents(Collections.singletonList(folderId)).setMimeType("text/plain"),
                        new ByteArrayContent("text/plain", data.getBytes(StandardCharsets.UTF_8))).setFields("id").execute();
                return "ok";
            }

            @Override
            void done(String result) {
                listener.showMessage(result);
            }
        }.execute();
    }

    private String findFolder(Drive drive) throws Exception {
        // The query is not limited to any parent, so a folder with this name anywhere in the
        // reachable Drive is found; the first one in the answer wins.
        List<File> folders = drive.files().list().setQ("mimeType = '" + folderType + "' and name = '" + folderName + "' and trashed = false")
                .setFields("files(id)").execute().getFiles();
        return folders == null || folders.isEmpty() ? null : folders.get(0).getId();
    }

    /** Drive work off the main thread; errors go to showFailure (with the given text key) or, without one, to done. */
    private abstract class DriveTask extends AsyncTask<Void, Void, String> {
        private final String failKey;
        /**
         * Set on the worker thread in doInBackground and read in onPostExecute on the main thread;
         * AsyncTask runs onPostExecute only after doInBackground returns.
         */
        private Exception error;

        DriveTask(String failKey) {
            this.failKey = failKey;
        }

        abstract String work(Drive drive) throws Exception;

        abstract void done(String result);

        @Override
        protected String doInBackground(Void... params) {
            try {
                // A new Drive client is built for each task from the shared credential, named
                // after R.string.appname.
                return work(new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), credential)
                        .setApplicationName(activity.getString(R.string.appname)).build());
            } catch (Exception e) {
                // Every failure, authorization failures included, is kept for onPostExecute, and
                // the result becomes null.
                error = e;
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Authorization that needs the user is handled first: its intent starts under 1001 and
            // neither done nor a failure runs, so the operation has to be started again.
            // Otherwise, with failKey "filegetfail" and error message "timeout", each %s in the
            // translated text is replaced by "timeout"; a null message becomes "null" through
            // String.valueOf.
            if (error instanceof UserRecoverableAuthIOException)
                listener.launchIntent(((UserRecoverableAuthIOException) error).getIntent(), 1001);
            else if (error == null)
                done(result);
            else if (failKey == null)
                done(String.valueOf(error.getMessage()));
            else
                listener.showFailure(LanguageClass.translate(failKey).replace("%s", String.valueOf(error.getMessage())));
        }
    }
}
