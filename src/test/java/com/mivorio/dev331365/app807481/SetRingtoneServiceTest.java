/*
 * Runs SetRingtoneService on the test thread for one track and one ringtone type, and collects the
 * local broadcasts it sends. A readable track must become the default ringtone, notification sound
 * and alarm in turn, each pointing at a MediaStore row titled "Chime". A track whose sound can't
 * be read must end in the error broadcast and leave the default ringtone unset. set() requires
 * exactly one broadcast per run, so success and error can't both be sent.
 */
package com.mivorio.dev331365.app807481;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Action and extra names are this prefix plus a suffix, and must match the service's strings
     * exactly.
     */
    private static final String P = "com.mivorio.dev331365.app807481.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();

    private Intent set(AudioItem item, int type) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        // The receiver is registered before the service runs, so no broadcast is missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", "Audio326859").putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent() runs the service's work synchronously, so it is done when this returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent().destroy();
        // LocalBroadcastManager delivers through the main looper, so idling is needed before the
        // receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void setsATrackAsRingtoneNotificationSoundAndAlarm() {
        // The first item of the screen playlist is the track titled "Chime", as the check below
        // expects.
        AudioItem chime = PlaylistTest.screenPlaylist(context).getItem(0);
        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Intent result = set(chime, type);
            assertEquals(P + "RINGTONE_SET", result.getAction());
            // The URI is read back from the system setting the service wrote for this type.
            Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
            assertNotNull(uri);
            try (Cursor row = context.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals("Chime", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
            }
        }
    }

    @Test
    public void aTrackWhoseSoundCannotBeReadIsAnError() {
        // The asset "missing.wav" doesn't exist, so the service can't read its sound.
        AudioItem missing = new AudioItem("missing.wav", "Missing", "", TrackType.ASSET);
        assertEquals(P + "ERROR", set(missing, RingtoneManager.TYPE_RINGTONE).getAction());
        // Robolectric starts each test with no default ringtone, so null shows the failed run set
        // none.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
