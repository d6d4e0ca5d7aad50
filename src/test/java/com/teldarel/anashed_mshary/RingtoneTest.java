/*
 * Tests setting a track as the ringtone, notification or alarm sound from the screen's context
 * menu. A fake media store is registered under the platform's media authority, so the app's
 * inserts and lookups land in an in-memory row list that the tests read back. Results arrive as
 * RINGTONE_SET or ERROR broadcasts, recorded once the screen has launched. Each test sets the
 * write-settings app op, the storage permission, the phone type and the storage state to steer the
 * app into success, into the permission dialog and settings round trip, or into a refusal.
 */
package com.teldarel.anashed_mshary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.provider.MediaStore.Audio.AudioColumns.IS_ALARM;
import static android.provider.MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
import static android.provider.MediaStore.Audio.AudioColumns.IS_RINGTONE;
import static android.provider.MediaStore.MediaColumns.DATA;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String PREFIX = "com.teldarel.anashed_mshary.SetRingtoneService.";
    private AppHost host;
    private Audio467243 screen;
    private List<Intent> results;
    private MediaStore media;

    @Before
    public void setUp() throws Exception {
        host = new AppHost(false);
        screen = host.launch().get();
        results = host.record(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        // Built and registered under the platform media authority, so the app's media-store calls
        // reach this provider.
        media = Robolectric.buildContentProvider(MediaStore.class).create(android.provider.MediaStore.AUTHORITY).get();
    }

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    private void allowSettings(boolean allowed) {
        // Switches the write-settings app op for this app between allowed and errored, which
        // decides whether the app may change system settings.
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Picks the context menu's sound item for the track and waits for the service's answer.
     */
    private ContentValues setSound(int group, int track, int type, String folder) {
        screen.onContextItemSelected(AppHost.contextItem(group, track));
        return madeDefault(type, folder);
    }

    private ContentValues madeDefault(int type, String folder) {
        // Waits for any result, then requires the newest one to be RINGTONE_SET; clearing the list
        // makes the next call wait for a fresh answer.
        host.runUntil(() -> !results.isEmpty());
        assertEquals(PREFIX + "RINGTONE_SET", results.get(results.size() - 1).getAction());
        results.clear();
        // The default sound URI for the type ends in the row id the fake store handed out, which
        // is the 1-based position in rows: the first inserted row gets id 1 and sits at index 0.
        ContentValues row = media.rows.get((int) ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(host.app, type)) - 1);
        File copy = new File(row.getAsString(DATA));
        // The copy must sit directly in the public folder for that sound type and must exist on
        // disk.
        assertEquals(Environment.getExternalStoragePublicDirectory(folder), copy.getParentFile());
        assertTrue(copy.exists());
        return row;
    }

    /**
     * The device's media store, as a platform that lets an app of target SDK 28 give the file
     * path keeps it.
     */
    public static class MediaStore extends ContentProvider {
        /**
         * Rows are kept in insertion order, and a row's id is its position plus 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Stores a copy, so later changes to the caller's values leave the row unchanged.
            rows.add(new ContentValues(values));
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Treats the first selection argument as a file path and returns the id, position plus
            // 1, of each row with that path; with no match the cursor is empty.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int i = 0; i < rows.size(); i++)
                if (args[0].equals(rows.get(i).getAsString(DATA)))
                    cursor.addRow(new Object[]{i + 1});
            return cursor;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the new values into the row named by the URI's id and leaves its other
            // columns as they were.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletion keeps every row and reports 0 rows removed.
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            // The MIME type is whatever the app stored in that row.
            return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(android.provider.MediaStore.MediaColumns.MIME_TYPE);
        }
    }

    @Test
    public void eachItemMakesTheCopiedTrackThatDefaultSound() {
        allowSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Context groups 1, 2 and 3 are the ringtone, notification and alarm items, and the second
        // argument is the track row.
        assertTrue(setSound(1, 0, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES).getAsBoolean(IS_RINGTONE));
        ContentValues notification = setSound(2, 2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS);
        assertTrue(notification.getAsBoolean(IS_NOTIFICATION));
        // The copy's byte length is checked as well as its flag, so a copy that is cut short fails
        // the test.
        assertEquals(8044, new File(notification.getAsString(DATA)).length());
        assertTrue(setSound(3, 0, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS).getAsBoolean(IS_ALARM));
    }

    @Test
    public void permissionsAreAskedForThenTheSoundIsSet() {
        // The settings app op and the storage permission both start refused, so the alarm item
        // leads to a dialog; confirming it opens the settings screen for a result.
        allowSettings(false);
        shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onContextItemSelected(AppHost.contextItem(3, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.runUntil(() -> true);
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowSettings(true);
        // Returning from settings with the op now allowed moves on to requesting storage, with
        // request code 3.
        shadowOf(screen).receiveResult(settings, 0, null);
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting it through the permission callback completes the request, after which the
        // service sets the alarm sound.
        screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        madeDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS);
    }

    @Test
    public void cancellingThePermissionDialogClearsTheRequest() {
        allowSettings(false);
        screen.onContextItemSelected(AppHost.contextItem(2, 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Cancelling the dialog drops the pending request: even with both permissions given
        // afterwards and an activity result delivered, no service is started.
        dialog.cancel();
        allowSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onActivityResult(50, 0, null);
        host.runUntil(() -> true);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void refusalsAreToasted() {
        allowSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Track 3 is the live stream, so the notification item is refused with a toast.
        screen.onContextItemSelected(AppHost.contextItem(2, 3));
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());

        // On a device with no phone the ringtone item is refused.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen.onContextItemSelected(AppHost.contextItem(1, 0));
        assertEquals("This device has no phone, so it has no ringtone", ShadowToast.getTextOfLatestToast());

        // With external storage removed the alarm item is refused; none of the three refusals
        // starts the service.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.onContextItemSelected(AppHost.contextItem(3, 0));
        assertEquals("Unable to set the alarm sound: no external storage", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
