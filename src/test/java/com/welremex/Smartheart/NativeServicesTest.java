/*
 * Checks the SHNative methods that wrap platform services rather than the device or the ECG
 * server: sound prompts and volume, dialogs, the contact picker, links and exit, device and app
 * info, stored values, text size, logging and billing. start builds the activity with no active
 * network and returns the page interface. calls, from ActivityScreensTest, yields the JavaScript
 * run in the web view, and each check sees only the calls since the one before. makeAcoustic
 * switches the app to acoustic mode through the package meta-data, which takes effect on later
 * interface calls.
 */
package com.welremex.Smartheart;

import static com.welremex.Smartheart.ActivityScreensTest.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ListView;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.robotmedia.billing.BillingRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NativeServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Captured before start sets the active network to null, so deviceAndAppInfo can bring it
     * back.
     */
    private final NetworkInfo network = connectivity.getActiveNetworkInfo();
    private SmartheartActivity activity;
    private WebView web;

    /** Starts offline (no web app download), gives SHNative. */
    private JSInterface start() {
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(SmartheartActivity.class).create().start().resume().get();
        web = activity.getAppView();
        calls(web);
        return (JSInterface) shadowOf(web).getJavascriptInterface("SHNative");
    }

    private void makeAcoustic() {
        // Changing the meta-data after start still takes effect, as the app name and prompts
        // checked later show.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData.putBoolean("acousticApp", true);
    }

    @Test
    public void soundsPlayTheirPromptsAndVolumeIsRestored() {
        JSInterface sh = start();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The create listener gathers every player in creation order, so index n is the n-th
        // prompt played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        for (int raw : new int[] { R.raw.gong, R.raw.ecg_recording_en_us, R.raw.ecg_recording_completed_en_us, R.raw.acoustic_ecg_recording_completed_en_us,
                R.raw.ecg_recording_de, R.raw.ecg_recording_consumer_ja_jp, R.raw.ecg_recording_after_preview_zh, R.raw.ecg_recording_completed_he_il, R.raw.acoustic_ecg_recording_completed_zh })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw), new ShadowMediaPlayer.MediaInfo(300, 0));

        sh.playGong();
        assertEquals(R.raw.gong, players.get(0).getSourceResId());
        assertTrue(players.get(0).isReallyPlaying());
        // fr-FR has no prompt: the en-US one; the gong ending first must not stop it
        sh.playRecordingStarted("fr-FR", true, "onPlayed", false);
        assertEquals(R.raw.ecg_recording_en_us, players.get(1).getSourceResId());
        assertTrue(players.get(1).isReallyPlaying());
        assertEquals(Arrays.asList(), calls(web));
        // After 400 ms the 300 ms prompt has completed, and only then does onPlayed reach the
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("javascript:if(window.onPlayed)onPlayed();", shadowOf(web).getLastLoadedUrl());

        sh.playRecordingCompleted("en-US");
        assertEquals(R.raw.ecg_recording_completed_en_us, players.get(2).getSourceResId());
        // each culture, audience and preview has its own prompt
        sh.playRecordingStarted("de-AT", true, null, false);
        sh.playRecordingStarted("ja-JP", false, null, false);
        sh.playRecordingStarted("zh-CN", true, null, true);
        sh.playRecordingCompleted("he-IL");
        makeAcoustic();
        sh.playRecordingCompleted("en-US");
        sh.playRecordingCompleted("zh-TW");
        assertEquals(Arrays.asList(R.raw.ecg_recording_de, R.raw.ecg_recording_consumer_ja_jp, R.raw.ecg_recording_after_preview_zh, R.raw.ecg_recording_completed_he_il,
                R.raw.acoustic_ecg_recording_completed_en_us, R.raw.acoustic_ecg_recording_completed_zh),
                players.stream().skip(3).map(ShadowMediaPlayer::getSourceResId).collect(Collectors.toList()));

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // 50 percent sets the music stream to half its maximum, rounded down by integer division;
        // restoreUserVolume returns it to the 3 set before.
        sh.setVolume(50);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        sh.restoreUserVolume();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void dialogsAnswerThePage() {
        JSInterface sh = start();
        sh.showToast("Saved");
        // Reading the calls here discards those made so far, so the next check sees only the
        // dismissal.
        calls(web);
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        sh.showAlert("Message", "Title", "Fine");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Message", shadowOf(alert).getMessage().toString());
        assertEquals("Fine", alert.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Clicking the neutral button calls nativeAlertOnDismiss, schedules its reset after 2000
        // ms and closes the dialog.
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        String clear = "setTimeout(function() {window.nativeAlertOnDismiss = null; },2000);";
        assertEquals(Arrays.asList("nativeAlertOnDismiss();", clear), calls(web));
        assertFalse(alert.isShowing());
        sh.showAlert("Other", "Title", "OK");
        alert = ShadowAlertDialog.getLatestAlertDialog();
        // Dismissing from the page closes the alert without calling nativeAlertOnDismiss; only the
        // reset is run.
        sh.dismissAlert();
        assertFalse(alert.isShowing());
        assertEquals(Arrays.asList(clear), calls(web));

        sh.showList(new String[] { "One", "Two" }, "onPicked");
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) shadowOf(list).getView()).performItemClick(null, 1, 1);
        assertEquals(Arrays.asList("onPicked(1);"), calls(web));
        assertFalse(list.isShowing());

        // Each entry is a name and a number joined by ';'; picking item 1 sends its number, 22, to
        // the page.
        sh.showAcousticDevicesList(new String[] { "Cardio;11", "Pulse;22" }, "Devices", "onDevice");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Arrays.asList("onDevice(22);"), calls(web));
    }

    /** The contacts: contact 7 with two e-mail addresses. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Email queries get the two rows only when the first selection argument is 7 and the
            // selection filters on contact id; every other query returns one contact row whose id
            // is the URI's last segment.
            if (uri.toString().startsWith(Email.CONTENT_URI.toString())) {
                MatrixCursor emails = new MatrixCursor(new String[] { Email.DATA });
                if (args[0].equals("7") && selection.startsWith(Email.CONTACT_ID)) {
                    emails.addRow(new Object[] { "a@mail.example" });
                    emails.addRow(new Object[] { "b@mail.example" });
                }
                return emails;
            }
            MatrixCursor contact = new MatrixCursor(new String[] { ContactsContract.Contacts._ID });
            contact.addRow(new Object[] { uri.getLastPathSegment() });
            return contact;
        }

        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactPickerGivesThePickedContactsEmails() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        JSInterface sh = start();
        sh.showContacts("onContacts");

        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
        // Returning contact 7 makes the app query its e-mail rows and pass them to the page as a
        // JavaScript array of quoted strings.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals(Arrays.asList("onContacts(['a@mail.example','b@mail.example']);"), calls(web));
    }

    @Test
    public void openUrlHideMenuKeyboardAndExit() {
        JSInterface sh = start();
        sh.openUrl("https://ecg-service.example/help");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://ecg-service.example/help"), view.getData());

        sh.hideMenu();
        assertEquals(Arrays.asList("hideMenu();"), calls(web));
        assertTrue(sh.hideKeyboard());
        sh.exitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceAndAppInfo() throws Exception {
        JSInterface sh = start();
        // The IMEI comes straight from the telephony shadow's device id.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");

        assertEquals(Build.VERSION.RELEASE, sh.getOsVersion());
        assertTrue(sh.getPhoneInfo().startsWith("Android " + Build.VERSION.RELEASE + " "));
        assertEquals("en-US", sh.getOsCulture());
        assertEquals("1.0.0", sh.getAppVersion());
        assertEquals(100, sh.getAppVersionCode());
        assertEquals("Smartheart", sh.getAppName());
        assertEquals("com.welremex.Smartheart", sh.getAppPackageName());
        assertEquals("356938035643809", sh.getIMEI());
        assertEquals(Build.VERSION.SDK_INT, sh.getSdkNum());
        float cpu = sh.getCpuUsage();
        // CPU usage is only checked to be a percentage.
        assertTrue(cpu + "", cpu >= 0 && cpu <= 100);
        // Offline since start; restoring the captured network makes isOnline true.
        assertFalse(sh.isOnline());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        assertTrue(sh.isOnline());

        makeAcoustic();
        // Acoustic mode changes the app name.
        assertEquals("My ECG", sh.getAppName());
        assertFalse(sh.isClosedDemoEnvironment());
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName("10.0.0.7"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // Once the Wi-Fi connection has this address, isClosedDemoEnvironment becomes true and the
        // version is shown with a demo prefix.
        assertTrue(sh.isClosedDemoEnvironment());
        assertEquals("Demo Vesion (1.0.0)", sh.getAppVersion());
    }

    @Test
    public void settingsStoredValuesTextSizeAndLog() {
        JSInterface sh = start();
        sh.storeValue("DeviceId", "HB7");
        assertEquals("HB7", sh.getStoredValue("DeviceId"));
        // An unknown key gives null.
        assertNull(sh.getStoredValue("Missing"));
        String config = sh.getStoredValue("AppConfig");
        // AppConfig is built from the stored values, beginning with the DeviceId and the culture;
        // the server URL reads null as none was set.
        assertTrue(config, config.startsWith("<DeviceId>HB7</DeviceId><ServerURL>null</ServerURL><Encryption>1</Encryption><AppCultureInfo>en-US</AppCultureInfo>"));
        sh.storeValue("DeviceId", "HB8");
        // Changing DeviceId afterwards leaves AppConfig as first built.
        assertEquals(config, sh.getStoredValue("AppConfig"));

        assertEquals("NORMAL", sh.getTextSize());
        sh.setTextSize("LARGEST");
        assertEquals("LARGEST", sh.getTextSize());
        // An unknown size name resets the text size to NORMAL.
        sh.setTextSize("HUGE");
        assertEquals("NORMAL", sh.getTextSize());

        sh.log("Page", "shown");
        // The two-argument log writes at INFO, the three-argument one at ERROR with the second
        // argument as the message.
        sh.log("Page", "failed", "e");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Page");
        assertEquals(Log.INFO, logs.get(0).type);
        assertEquals("failed", logs.get(1).msg);
        assertEquals(Log.ERROR, logs.get(1).type);
    }

    @Test
    public void billingIsUnsupportedAndPurchasesUnpaid() {
        JSInterface sh = start();
        // Billing reports unsupported, and a purchase answers with its product id and the ordinal
        // of RESULT_BILLING_UNAVAILABLE.
        sh.checkBillingSupported("onBilling");
        assertEquals(Arrays.asList("onBilling(false);"), calls(web));
        sh.purchase("premium", "onPurchase");
        assertEquals(Arrays.asList("onPurchase('premium'," + BillingRequest.ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal() + ");"), calls(web));
    }
}
