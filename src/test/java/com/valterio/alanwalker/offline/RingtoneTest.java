/*
 * Drives each launcher screen through a row's context menu with Robolectric. It toggles the
 * write-settings app-op and the storage permission, answers the screen's confirm dialogs and
 * permission requests, and then lets started services run. The receiver registered in the
 * constructor records every SetRingtoneService outcome in results, which the assertions read and
 * assertSoundSet clears. copyOfDefault follows RingtoneManager's default URI to the media store
 * row and the copied file, so its bytes can be compared with the screen's asset. menuTitles opens
 * the menu that choose clicks, and choose and answer idle host after each UI event so posted work
 * completes.
 */
package com.valterio.alanwalker.offline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** A row's context menu sets its track as ringtone, notification or alarm sound, on both screens. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Service actions and extras all share this prefix; the receiver strips it, so results hold
     * only suffixes such as RINGTONE_SET or ERROR.
     */
    private static final String PREFIX = "com.example.alanwalker.offline.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Result array passed to onRequestPermissionsResult to simulate the user allowing the single
     * storage permission.
     */
    private static final int[] GRANTED = { PackageManager.PERMISSION_GRANTED };
    /**
     * Every scenario runs on both screens, so each loop body resets the grants it relies on.
     */
    private static final List<Class<? extends Activity>> SCREENS = List.of(Audio627801.class, Audio627804.class);

    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Outcome suffixes in arrival order; a test expects it empty when nothing may be set.
     */
    private final List<String> results = new ArrayList<>();

    public RingtoneTest() {
        // Only the service's two outcome actions are listened for.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // Intent matching requires each category an intent carries to be in the filter, so this
        // lets broadcasts carrying the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For example, PREFIX + "ERROR" is stored as "ERROR".
                results.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        // Every test starts with storage mounted; guardsShowTheirToasts removes it only briefly.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void ringtoneAfterWriteSettingsScreenAndStorageRationale() throws Exception {
        // With rationale on, the screen explains itself in a dialog before asking for storage,
        // which is why file_save_permission_request is answered below.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        for (Class<? extends Activity> screenClass : SCREENS) {
            // Both grants are withdrawn per screen, so each iteration starts from the same refused
            // state.
            allowWriteSettings(false);
            grantStorage(false);
            Activity screen = host.start(screenClass).get();
            choose(screen, 0, R.string.audio_context_menu_ringtone);
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            // Confirming must open the system write-settings screen for this package, started for
            // a result with request code 50.
            ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            assertEquals(Uri.parse("package:com.valterio.alanwalker.offline"), settings.intent.getData());
            assertEquals(50, settings.requestCode);

            // The result arrives as cancelled, yet the test expects the storage rationale next,
            // because the app-op now reads allowed.
            allowWriteSettings(true);
            shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
            answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
            // The ringtone path is expected to request storage with code 1.
            assertEquals(1, grantStorage(screen));
            assertSoundSet(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, screenClass, 0);
        }
    }

    @Test
    public void notificationSoundAtOnceWithGrantsGiven() throws Exception {
        // Storage is granted up front, so choosing the entry must start the service with no dialog
        // or request.
        for (Class<? extends Activity> screenClass : SCREENS) {
            grantStorage(true);
            choose(host.start(screenClass).get(), 1, R.string.audio_context_menu_notification_sound);
            assertSoundSet(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, screenClass, 1);
        }
    }

    @Test
    public void alarmSoundAfterStorageRequestWithoutRationale() throws Exception {
        for (Class<? extends Activity> screenClass : SCREENS) {
            // Without rationale, no confirm dialog is answered before the system request is
            // granted.
            grantStorage(false);
            Activity screen = host.start(screenClass).get();
            choose(screen, 2, R.string.audio_context_menu_alarm_sound);
            // The alarm path is expected to request storage with code 3.
            assertEquals(3, grantStorage(screen));
            assertSoundSet(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, screenClass, 2);
        }
    }

    @Test
    public void refusedGrantsSetNothing() {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        for (Class<? extends Activity> screenClass : SCREENS) {
            Activity screen = host.start(screenClass).get();
            allowWriteSettings(false);
            choose(screen, 0, R.string.audio_context_menu_ringtone);
            // Declining the explanation must not open the settings screen.
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_NEGATIVE);
            assertNull(shadowOf(screen).getNextStartedActivityForResult());

            choose(screen, 0, R.string.audio_context_menu_ringtone);
            answer(R.string.write_settings_permission_request, DialogInterface.BUTTON_POSITIVE);
            Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
            // The first result comes back while the app-op is still refused; after that, even an
            // OK result with access allowed must show no follow-up dialog.
            shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);
            allowWriteSettings(true);
            shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
            assertFalse(ShadowDialog.getLatestDialog().isShowing()); // the refusal dropped the track

            choose(screen, 1, R.string.audio_context_menu_notification_sound);
            answer(R.string.file_save_permission_request, DialogInterface.BUTTON_NEGATIVE);
            // Declining the storage explanation must not reach the system request.
            assertNull(shadowOf(screen).getLastRequestedPermission());
            choose(screen, 1, R.string.audio_context_menu_notification_sound);
            answer(R.string.file_save_permission_request, DialogInterface.BUTTON_POSITIVE);
            int code = shadowOf(screen).getNextStartedActivityForResult().requestCode; // the system's dialog
            // Denying the system request must leave the service with nothing to set.
            screen.onRequestPermissionsResult(code, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
            host.runStartedServices();
        }
        // No outcome broadcast at all, across both screens, shows nothing was set.
        assertTrue(results.isEmpty());
    }

    @Test
    public void guardsShowTheirToasts() {
        grantStorage(true);
        for (Class<? extends Activity> screenClass : SCREENS) {
            ActivityController<? extends Activity> controller = host.start(screenClass);
            Activity screen = controller.get();
            // With storage removed, the choice is refused by a toast; storage is remounted
            // straight after so later steps aren't affected.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            choose(screen, 0, R.string.audio_context_menu_notification_sound);
            assertToast("No external storage: can't set notification sound");
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

            ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).type = AudioItem.Type.STREAM;
            choose(screen, 2, R.string.audio_context_menu_alarm_sound);
            assertToast("A live stream can't be set as alarm sound");

            // The device loses its calls, then the screen is rebuilt, while storage is asked for.
            grantStorage(false);
            // Storage is requested first and the phone type is dropped while the request is
            // pending, so the phone check happens when the code-1 result arrives.
            choose(screen, 0, R.string.audio_context_menu_ringtone);
            TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
            screen.onRequestPermissionsResult(1, new String[] { STORAGE }, GRANTED);
            assertToast("This device has no phone, so a ringtone can't be set");
            // The ringtone entry must then no longer be offered for that row.
            assertFalse(menuTitles(screen, 0).contains(screen.getString(R.string.audio_context_menu_ringtone)));
            shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);

            choose(screen, 1, R.string.audio_context_menu_notification_sound);
            // The notification request, code 2, is still pending when the screen is rebuilt; the
            // new instance must answer the grant with a toast instead of setting a sound.
            screen = controller.recreate().get();
            screen.onRequestPermissionsResult(2, new String[] { STORAGE }, GRANTED);
            assertToast("Could not get the selected track");
            // Storage is granted again so the next screen starts from the granted state this test
            // began with.
            grantStorage(true);
        }
        host.runStartedServices();
        // Nothing started on the guarded paths may report an outcome.
        assertTrue(results.isEmpty());
    }

    @Test
    public void serviceCopiesARemoteFileAndReportsAMissingAsset() throws Exception {
        byte[] body = "RIFF-beep".getBytes();
        // A local server supplies a FILE item by URL; the saved alarm must hold exactly the served
        // bytes.
        try (TestServer server = new TestServer().serve("/beep.wav", 200, "audio/x-wav", body)) {
            startService(new AudioItem(server.url("/beep.wav"), "Beep", "", AudioItem.Type.FILE), RingtoneManager.TYPE_ALARM);
            assertEquals(List.of("RINGTONE_SET"), results);
            assertArrayEquals(body, copyOfDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS));
        }
        // The default ringtone is captured to prove a failed ASSET copy leaves it untouched.
        Uri before = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        startService(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_RINGTONE);
        // ERROR follows the earlier success because results isn't cleared in between.
        assertEquals(List.of("RINGTONE_SET", "ERROR"), results);
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    /**
     * Starts SetRingtoneService directly, bypassing the screens, with the item, the asset folder
     * name and the sound type, then runs started services before the caller reads results.
     */
    private void startService(AudioItem item, int type) {
        app.startService(new Intent(app, SetRingtoneService.class).putExtra(PREFIX + "AUDIO_ITEM", item)
                .putExtra(PREFIX + "AUDIO_FOLDER", "audio").putExtra(PREFIX + "RINGTONE_TYPE", type));
        host.runStartedServices();
    }

    /**
     * Refused write-settings access is modelled as MODE_ERRORED for this app's uid and package.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * Sets the grant the application reports, without any request dialog.
     */
    private void grantStorage(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        }
    }

    /** The user allows the storage request that the screen made. */
    private int grantStorage(Activity screen) {
        // The screen must have asked for storage alone, with the same code as the started system
        // dialog; the grant is then delivered, and the code is returned for the caller to compare.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[] { STORAGE }, request.requestedPermissions);
        assertEquals(request.requestCode, shadowOf(screen).getNextStartedActivityForResult().requestCode);
        grantStorage(true);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, GRANTED);
        return request.requestCode;
    }

    /** The default sound of that type is the screen's track, copied into its kind's folder. */
    private void assertSoundSet(int type, String folder, Class<?> screenClass, int row) throws Exception {
        // Started services run first, so exactly one success must be recorded, and the list is
        // cleared for the next screen.
        host.runStartedServices();
        assertEquals(List.of("RINGTONE_SET"), results);
        results.clear();
        // For example, Audio627801 and row 0 give audio627801_track1.wav under the assets' audio
        // folder.
        String asset = screenClass.getSimpleName().toLowerCase() + "_track" + (row + 1) + ".wav";
        try (InputStream in = app.getAssets().open("audio/" + asset)) {
            assertArrayEquals(in.readAllBytes(), copyOfDefault(type, folder));
        }
    }

    private byte[] copyOfDefault(int type, String folder) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        String[] columns = { MediaStore.Audio.Media.RELATIVE_PATH, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM };
        // The media store row behind the default URI must have a relative path starting with the
        // kind's folder, and the IS_ flag for this type set while the other two are not.
        try (Cursor row = app.getContentResolver().query(uri, columns, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith(folder));
            assertEquals(type == RingtoneManager.TYPE_RINGTONE, row.getInt(2) == 1);
            assertEquals(type == RingtoneManager.TYPE_NOTIFICATION, row.getInt(3) == 1);
            assertEquals(type == RingtoneManager.TYPE_ALARM, row.getInt(4) == 1);
            // DATA holds the file path; its parent directory must be named after the folder before
            // its bytes are returned.
            File file = new File(row.getString(1));
            assertEquals(folder, file.getParentFile().getName());
            return Files.readAllBytes(file.toPath());
        }
    }

    /** Long-presses a row: the titles of its context menu. */
    private List<String> menuTitles(Activity screen, int row) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The list is measured and laid out at 480 by 800 so its row views exist; without this,
        // getChildAt has no child to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertTrue(list.getChildAt(row).performLongClick());
        List<String> titles = new ArrayList<>();
        // The context menu is read from the latest alert dialog, whose list adapter yields
        // MenuItems.
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            titles.add(((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Picks an entry of a row's context menu. */
    private void choose(Activity screen, int row, int titleRes) {
        int index = menuTitles(screen, row).indexOf(screen.getString(titleRes));
        // Fails when the entry isn't offered for that row.
        assertTrue(index >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        host.idle();
    }

    /** Presses a button of the confirm dialog that asks with that message. */
    private void answer(int messageRes, int button) {
        // The latest dialog must still be showing and carry the expected message before a button
        // is pressed.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(messageRes), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        host.idle();
    }

    private void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
        // Started services run after every toast, so the later empty-results check covers them.
        host.runStartedServices();
    }
}
