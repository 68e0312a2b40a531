/*
 * Drives the first screen's row context menu and options menu and checks the system effects. Each
 * test picks a menu entry by its group, lets the host run the queued work, then reads the default
 * sounds, the MediaStore inserts, the toasts, the started intents and the local broadcasts. setUp
 * mounts storage, grants WRITE_SETTINGS and records every SetRingtoneService broadcast. Each test
 * then adds or removes the storage permission, the write-settings app op, the phone type or a live
 * playlist to reach one branch.
 */
package com.normerio.camilacabellobestsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Ringtone, notification and alarm sound (job 7) and Share (job 8) through the first screen's
 * menus, with SetRingtoneService run by the host.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest
{
    /**
     * Built before the activity in setUp and run after the activity's setup, so work the activity
     * queues while it is created is finished before a test begins.
     */
    private Host host;
    private Audio594968 activity;
    /**
     * Each SetRingtoneService broadcast as "action message", where the message is "null" when the
     * intent has no error extra.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void start()
    {
        host = new Host();
        activity = Robolectric.buildActivity(Audio594968.class).setup().get();
        host.run();
        // Storage is mounted for every test, so only the test that removes it sees the no-storage
        // refusal.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // WRITE_SETTINGS is granted up front. The write-settings test instead sets the app op to
        // errored to reach the settings page.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS);
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // The receiver is registered with the application's LocalBroadcastManager, so it hears the
        // service however that service is started.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                broadcasts.add(intent.getAction() + " " + intent.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE));
            }
        }, filter);
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound()
    {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        // Group g selects types[g - 1] and flags[g - 1]: 1 is the ringtone, 2 the notification
        // sound and 3 the alarm sound.
        for(int group = 1; group <= 3; group++) {
            // Each default starts unset, so a non-null URI afterwards proves this selection set
            // it.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]));
            // Row 0 is "Track 1", the title the inserted row is checked for below.
            activity.onContextItemSelected(TrackInfoTest.entry(activity, 0, group));
            host.run();
            Uri set = RingtoneManager.getActualDefaultRingtoneUri(activity, types[group - 1]);
            assertNotNull(set);
            // The default is the MediaStore row registered for the copy, flagged for its type.
            InsertStatement row = shadowOf(activity.getContentResolver()).getInsertStatements().get(group - 1);
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getUri());
            // The default must be a child of the URI the row was inserted under, that is, the
            // inserted row itself.
            assertTrue(set.toString().startsWith(row.getUri() + "/"));
            assertTrue(row.getContentValues().getAsBoolean(flags[group - 1]));
            assertEquals("Track 1", row.getContentValues().getAsString(MediaStore.MediaColumns.TITLE));
        }
        // One success broadcast per sound. The alarm's broadcast comes third and carries no error
        // message.
        assertEquals(3, broadcasts.size());
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET + " null", broadcasts.get(2));
    }

    @Test
    public void refusesLiveStreamsPhonelessRingtonesAndMissingStorage()
    {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With storage removed, the alarm entry is refused at once with a toast naming the sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.onContextItemSelected(TrackInfoTest.entry(activity, 0, 3));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a phone the ringtone entry is left out of the menu, so entry returns null.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(TrackInfoTest.entry(activity, 0, 1));

        // A live stream can't be copied, so the notification entry is refused with a toast naming
        // the sound.
        TrackInfoTest.showLiveStream(activity, "http://127.0.0.1:1/stream");
        activity.onContextItemSelected(TrackInfoTest.entry(activity, 0, 2));
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
        // After running the host no broadcast has arrived, so none of the refusals started the
        // service.
        host.run();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void writeSettingsThenStorageRationaleThenGrantSetsTheRingtone()
    {
        // With the app op errored, canWrite is false and the ringtone entry first shows a dialog.
        // Its positive button opens the write-settings page for result 50.
        writeSettings(AppOpsManager.MODE_ERRORED);
        assertTrue(!Settings.System.canWrite(activity));
        activity.onContextItemSelected(TrackInfoTest.entry(activity, 0, 1));
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        // Back from the settings page with the permission: the storage rationale comes first.
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Returning with request 50 goes on with the pending ringtone. The rationale dialog's
        // positive button then asks for storage with request code 1.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Granting storage and running the host finishes the pending set, so the ringtone default
        // is present.
        activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * The user's choice on the write-settings page (app op 23, WRITE_SETTINGS).
     */
    private void writeSettings(int mode)
    {
        // Sets the mode for this process's uid and the app's own package, which is the pair
        // canWrite checks for the activity.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(23, Process.myUid(), host.app.getPackageName(), mode);
    }

    @Test
    public void deniedStoragePermissionSetsNothing()
    {
        // Storage is not granted in this test, so the notification entry asks for it first.
        activity.onContextItemSelected(TrackInfoTest.entry(activity, 0, 2));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is answered with request code 2, the number of the notification entry's
        // group.
        activity.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        // A pending request left behind would go on once the settings page returns.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A later settings result with storage now granted must not revive the denied request: no
        // broadcast and no notification default follow.
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        assertTrue(broadcasts.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTheTrackFromBothMenus()
    {
        // With nothing played, the options menu shares Track 1, the first row's track. The text is
        // the title and then the file name.
        shadowOf(activity).clickMenuItem(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(activity.getString(R.string.listening_to, "Track 1 track1.ogg"), sent.getStringExtra(Intent.EXTRA_TEXT));

        // The row menu's group 4 shares that row's track, here row 1's "Track 2", as plain text.
        activity.onContextItemSelected(TrackInfoTest.entry(activity, 1, 4));
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals(activity.getString(R.string.listening_to, "Track 2 track2.ogg"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
