/*
 * Calls the activity's setRingtone by reflection with a playlist position and a ringtone type,
 * then lets Host run the SetRingtoneService it starts. The result is checked in four places: the
 * copied file in the public folder, the row inserted through the content resolver, the default Uri
 * for the type, and the broadcasts or toasts. assertSets bundles the success checks and consumes
 * one ACTION_RINGTONE_SET broadcast per call, while each refusal expects a toast and no broadcast.
 */
package com.sellemex.musik90;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The activity's setRingtone and the SetRingtoneService it starts. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final int RINGTONE = RingtoneManager.TYPE_RINGTONE;
    private static final int NOTIFICATION = RingtoneManager.TYPE_NOTIFICATION;
    private static final int ALARM = RingtoneManager.TYPE_ALARM;

    /**
     * Service broadcasts in the order they arrive; assertSets removes the one it expects.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Host host;
    private ShadowContentResolver media;

    @Before
    public void setUp() {
        // External storage reports as mounted for the whole test, from before the launch.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No media provider: the resolver records inserts and returns row Uris.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        host = Host.launch();
        media = shadowOf(host.activity.getContentResolver());
        final IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the activity for both service actions; DEFAULT is needed because an intent
        // matches only if the filter holds all of the intent's categories.
        LocalBroadcastManager.getInstance(host.activity).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(host.activity).unregisterReceiver(receiver);
        host.stop();
    }

    /** The activity's own entry (no menu offers it); Host runs the service it starts. */
    private void setRingtone(int position, int type) {
        ReflectionHelpers.callInstanceMethod(host.activity, "setRingtone",
                ClassParameter.from(int.class, position), ClassParameter.from(int.class, type));
        Host.settle();
    }

    private void phoneType(int type) {
        // With GSM the RINGTONE type is allowed; with NONE the activity refuses it, as the last
        // test shows.
        shadowOf(host.activity.getSystemService(TelephonyManager.class)).setPhoneType(type);
    }

    private static File copy(String folder, String name) {
        // The public directory for the type's folder, holding a file named like the asset.
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    /** The track's asset is copied to the folder, inserted as row {@code id}, made the type's default. */
    private void assertSets(int position, String name, int type, String folder, int id) throws Exception {
        media.setNextDatabaseIdForInserts(id - 1); // the shadow counts up before each insert
        setRingtone(position, type);
        final File copy = copy(folder, name);
        try (InputStream asset = host.activity.getAssets().open(name)) {
            // The copy must match the bundled asset byte for byte.
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
        final List<ShadowContentResolver.InsertStatement> inserts = media.getInsertStatements();
        // The resolver keeps every insert of the test, so the last one is the insert from this
        // call.
        final ShadowContentResolver.InsertStatement row = inserts.get(inserts.size() - 1);
        assertEquals(copy.getAbsolutePath(), row.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        // The type's default must be the insert's table Uri with the row id appended, ending in
        // /11 for id 11.
        assertEquals(ContentUris.withAppendedId(row.getUri(), id),
                RingtoneManager.getActualDefaultRingtoneUri(host.activity, type));
        // Removing the broadcast means later checks only see broadcasts that arrive after it.
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, received.remove(0).getAction());
    }

    @Test
    public void setsBundledAssetAsEachType() throws Exception {
        phoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The three calls use rows 11, 12 and 13; each assertSets sets its own next id.
        assertSets(0, "morning.wav", RINGTONE, Environment.DIRECTORY_RINGTONES, 11);
        assertSets(0, "morning.wav", NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, 12);
        assertSets(0, "morning.wav", ALARM, Environment.DIRECTORY_ALARMS, 13);
        // Each call consumed its one broadcast, so none are left.
        assertTrue(received.isEmpty());
    }

    @Test
    public void missingAssetGivesError() {
        // The activity's playlist field; changing item 0's location leaves the service with no
        // asset to open.
        final Playlist playlist = ReflectionHelpers.getField(host.activity, "playlist");
        playlist.getItem(0).location = "missing.wav";
        setRingtone(0, NOTIFICATION);
        assertEquals(1, received.size());
        assertEquals(SetRingtoneService.ACTION_ERROR, received.get(0).getAction());
        // The error message names the missing file; the next checks show nothing was copied and no
        // default was set.
        assertTrue(received.get(0).getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("missing.wav"));
        assertFalse(copy(Environment.DIRECTORY_NOTIFICATIONS, "missing.wav").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.activity, NOTIFICATION));
    }

    @Test
    public void refusesLiveStreamAndRingtoneWithoutPhone() throws Exception {
        // Position 3 is the live stream, which is refused with a toast naming the alarm sound type
        // and no service broadcast.
        setRingtone(3, ALARM);
        assertEquals(host.activity.getString(R.string.unable_to_set_live_stream,
                host.activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());

        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone, a RINGTONE request is refused before anything is copied.
        setRingtone(1, RINGTONE);
        assertEquals(host.activity.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());
        assertTrue(received.isEmpty());
        assertFalse(copy(Environment.DIRECTORY_RINGTONES, "evening.wav").exists());
        // The same track still sets as a NOTIFICATION without a phone, as row 5.
        assertSets(1, "evening.wav", NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, 5);
    }
}
