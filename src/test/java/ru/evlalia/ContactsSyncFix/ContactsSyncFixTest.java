package ru.evlalia.ContactsSyncFix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBilling;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ru.evlalia.ContactsSyncFix.host.Start;

@RunWith(RobolectricTestRunner.class)
public class ContactsSyncFixTest {
    /**
     * A relative path, resolved against the working directory.
     */
    static final String CONTACTS = "examples/contacts.tsv";

    void start(int battery, boolean grant) throws Exception {
        start(new PlayStoreBilling(RuntimeEnvironment.getApplication()), battery, grant);
    }

    /** Paid state, set only here among the tests: the billing stand-in owns donation5. */
    static PlayStoreBilling donor() {
        // getPurchases returns owned(), so the app sees donation5 as already bought.
        return new PlayStoreBilling(RuntimeEnvironment.getApplication()) {
            @Override
            protected ArrayList<String> owned() { return new ArrayList<String>(Arrays.asList("donation5")); }
        };
    }

    /** A good buy flow, set only here among the tests: the stand-in's purchase of the asked sku succeeds. */
    static PlayStoreBilling paying() {
        return new PlayStoreBilling(RuntimeEnvironment.getApplication()) {
            @Override
            public int purchaseResult(Intent buy, Intent data) {
                // Echoes the sku and developerPayload from the buy intent, so the purchase data
                // matches what the app asked for. Unlike the base method, it puts no
                // RESPONSE_CODE.
                data.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + buy.getStringExtra("sku") + "\",\"developerPayload\":\""
                        + buy.getStringExtra("developerPayload") + "\",\"purchaseState\":\"0\",\"orderId\":\"1\"}");
                return android.app.Activity.RESULT_OK;
            }

            /** The reward's answer comes once the main screen has drawn, as on a phone. */
            @Override
            public Bundle getBuyIntentExtraParams(int version, String pkg, String sku, String type, String payload, Bundle extra) {
                // Waits up to 100 × 10 ms, about one second, until current is ContactsSyncFix with
                // no layout pending. If the thread is interrupted, it answers at once.
                for (int i = 0; i < 100 && !(Start.current instanceof ContactsSyncFix
                        && !Start.current.getWindow().getDecorView().isLayoutRequested()); i++)
                    try { Thread.sleep(10); } catch (InterruptedException e) { break; }
                return super.getBuyIntentExtraParams(version, pkg, sku, type, payload, extra);
            }
        };
    }

    /**
     * All Analytics log entries as one string, for contains checks. Nothing in these tests resets
     * the log, so entries build up over a test.
     */
    String analytics() { return ShadowLog.getLogsForTag("Analytics").toString(); }

    void start(PlayStoreBilling billing, int battery, boolean grant) throws Exception {
        Start.boot(CONTACTS, billing, battery, grant);
        Start.launch(new Intent(Intent.ACTION_MAIN));
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    String text(int id) { return ((TextView) Start.current.findViewById(id)).getText().toString(); }

    int count(String table) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.android.contacts/" + table), null, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    /**
     * data1 of the data row with _id 1. If that row is missing, getString throws on the empty
     * cursor.
     */
    String name() {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.parse("content://com.android.contacts/data"), null, "_id=1", null, null);
        c.moveToFirst();
        String name = c.getString(c.getColumnIndex("data1"));
        c.close();
        return name;
    }

    /**
     * Notifications posted and not yet cancelled.
     */
    int notifications() {
        return shadowOf(notificationManager()).getAllNotifications().size();
    }

    NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void launchShowsMainScreenWithDonationPrice() throws Exception {
        start(100, true);
        assertTrue(Start.current instanceof ContactsSyncFix);
        assertEquals("Donate for $4.99", text(R.id.donate5));
    }

    @Test
    public void fixContactsRepairsTheStoreThenReportsNoChanges() throws Exception {
        start(100, true);
        Start.step("fixContacts");
        // The example file has 6 faults. After the fix, one row is left in each table.
        assertEquals("Database updated: 6 changes", text(R.id.status));
        assertEquals(1, count("groups"));
        assertEquals(1, count("raw_contacts"));
        assertEquals(1, count("data"));
        assertEquals("Ann 😀", name());
        String report = text(R.id.scrolledTb);
        assertTrue(report.contains("Special characters found"));
        // Checks that the line appears at most once. If it is absent, both indexes are -1 and the
        // check still passes.
        assertEquals(report.indexOf("Deleted system group restored"), report.lastIndexOf("Deleted system group restored"));
        assertNotNull(ShadowDialog.getLatestDialog());
        // Dismisses the rate dialog so the second fix starts from a plain main screen.
        ShadowDialog.getLatestDialog().dismiss();
        Start.step("fixContacts");
        assertEquals("No changes needed", text(R.id.status));
    }

    @Test
    public void fixSpecialCharactersStripsTheEmoji() throws Exception {
        start(100, true);
        // Turning on the special-character fix makes the same run strip the emoji: "Ann 😀" becomes
        // "Ann ", and the count rises from 6 to 7.
        Start.step("fixSpecialCharacters");
        Start.step("fixContacts");
        assertEquals("Ann ", name());
        assertEquals("Database updated: 7 changes", text(R.id.status));
    }

    @Test
    public void batchesPastMaxChangesAreAllAppliedAndCounted() throws Exception {
        start(100, true);
        // 450 duplicate memberships of raw contact 1 in group 2. Expected total: the file's 6
        // changes plus these 450 gives 456.
        for (int i = 0; i < 450; i++)
            Start.insert("data", "raw_contact_id=1", "mimetype=vnd.android.cursor.item/group_membership", "data1=2");
        Start.step("fixContacts");
        assertEquals(1, count("data"));
        assertEquals("Database updated: 456 changes", text(R.id.status));
    }

    @Test
    public void fixContactsWithoutPermissionsAsksAndScansNothing() throws Exception {
        start(100, false);
        Start.step("fixContacts");
        // Without permissions the tap only requests them: both groups remain and the status stays
        // empty.
        assertNotNull(shadowOf(Start.current).getLastRequestedPermission());
        assertEquals(2, count("groups"));
        assertEquals("", text(R.id.status));
    }

    @Test
    public void contactsChangeNotifiesWithoutFixingForNonDonor() throws Exception {
        start(100, true);
        Start.contactsChanged();
        // A non-donor gets exactly one notification, with id 1, and the store is left unfixed.
        assertEquals(1, notifications());
        assertEquals(2, count("groups"));
        Notification notification = shadowOf(notificationManager()).getNotification(1);
        assertEquals("Broken contacts detected", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The intent the notification's PendingIntent wraps.
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals("Launched from service", opened.getStringExtra(LoadingActivity.EXTRA_MESSAGE));
        // Relaunching with that intent should reach the main screen and log the extra.
        Start.launch(opened);
        assertTrue(Start.current instanceof ContactsSyncFix);
        assertTrue(analytics().contains("Loading extra"));
    }

    @Test
    public void donorWithAutoFixFixesAndNamesTheCount() throws Exception {
        start(donor(), 100, true);
        // Owning donation5 should show the auto-fix panel and hide the donate panel and the ad.
        assertTrue(Start.current.findViewById(R.id.autoFixPanel).isShown());
        assertTrue(!Start.current.findViewById(R.id.donatePanel).isShown() && !Start.current.findViewById(R.id.adView).isShown());
        Start.contactsChanged();
        Notification notification = shadowOf(notificationManager()).getNotification(1);
        // Auto-fix should be on by default for a donor: the service fixes the 6 faults and names
        // that count.
        assertEquals("6 broken contact records fixed", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(1, count("groups"));
    }

    @Test
    public void donorWithAutoFixSilentFixesWithoutNotification() throws Exception {
        start(donor(), 100, true);
        // One click on this view turns on silent fixing.
        Start.step("autoFixSilent");
        Start.contactsChanged();
        assertEquals(0, notifications());
        assertEquals(1, count("groups"));
    }

    @Test
    public void settingsAreSavedAndMonitorChangesSwitchesTheReceiver() throws Exception {
        start(100, true);
        Start.step("autoFixSilent");
        Start.step("autoFix");
        Start.step("monitorChanges");
        // Mode 0 is Context.MODE_PRIVATE. The defaults of true make the check fail for a key that
        // was never written.
        android.content.SharedPreferences prefs = Start.current.getSharedPreferences("ContactsSyncFixPreferences", 0);
        assertTrue(!prefs.getBoolean("autoFix", true) && !prefs.getBoolean("autoFixSilent", true));
        assertTrue(!Start.current.findViewById(R.id.autoFixSilent).isEnabled());
        // No notification follows because the receiver is now disabled, and Start.contactsChanged
        // then sends no broadcast.
        Start.contactsChanged();
        assertEquals(0, notifications());
    }

    @Test
    public void lowBatterySkipsTheScan() throws Exception {
        // Battery at 10 of 100: the service should skip its scan.
        start(10, true);
        Start.contactsChanged();
        assertEquals(0, notifications());
    }

    @Test
    public void cancelledRewardFlowFromRateDialogKeepsTheMainScreen() throws Exception {
        start(100, true);
        Start.step("fixContacts");
        Start.step("dialog:Remove ads");
        assertTrue(Start.current instanceof ContactsSyncFix);
        assertTrue(!Start.current.isFinishing());
    }

    @Test
    public void backMenuAndQuitButtonGoHome() throws Exception {
        start(100, true);
        for (String step : new String[]{"back", "menu:action_quit", "quit"}) {
            Start.step(step);
            // getNextStartedActivity consumes, so each iteration sees the intent from its own
            // step. settle leaves home intents queued because they have no component.
            assertTrue(shadowOf(Start.current).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        }
    }

    @Test
    public void cancelledDonationEndsInTheFailurePath() throws Exception {
        start(100, true);
        Start.step("donate2");
        // The "1" is the RESPONSE_CODE that the default purchaseResult puts into the result data.
        assertTrue(analytics().contains("Donation failed with non OK result 1"));
        assertTrue(Start.current.findViewById(R.id.donatePanel).isShown());
    }

    @Test
    public void goodDonationThanksAndShowsAutoFix() throws Exception {
        start(paying(), 100, true);
        // With paying(), the purchase of donation5 returns RESULT_OK along with the purchase data.
        Start.step("donate5");
        assertEquals("Thank you for your donation!", ShadowToast.getTextOfLatestToast());
        assertTrue(analytics().contains("Donation succeeded"));
        assertTrue(Start.current.findViewById(R.id.autoFixPanel).isShown());
    }

    @Test
    public void watchAdShowsAfterTwoLaunchesAndGoodRewardHidesAds() throws Exception {
        start(paying(), 100, true);
        // Hidden on the first launch, and expected to be shown on the third, after two more launch
        // steps.
        assertTrue(!Start.current.findViewById(R.id.watchAd).isShown());
        Start.step("launch");
        Start.step("launch");
        assertTrue(Start.current.findViewById(R.id.watchAd).isShown());
        assertTrue(!analytics().contains("Failed to load reward"));
        Start.step("watchAd");
        // The paid reward flow should hide the ad view.
        assertTrue(!Start.current.findViewById(R.id.adView).isShown());
    }

    @Test
    public void rateDialogRateNoAndLater() throws Exception {
        start(100, true);
        Start.step("fixContacts");
        Start.step("dialog:Rate");
        // The market intent goes to another package, so settle left it in the queue.
        assertEquals("market://details?id=ru.evlalia.ContactsSyncFix", shadowOf(Start.current).getNextStartedActivity().getDataString());
        // A membership row pointing at a group that does not exist gives the next fix a change,
        // and so another rate dialog.
        Start.insert("data", "raw_contact_id=1", "mimetype=vnd.android.cursor.item/group_membership", "data1=9");
        Start.step("fixContacts");
        Start.step("dialog:Later");
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        Start.insert("data", "raw_contact_id=1", "mimetype=vnd.android.cursor.item/group_membership", "data1=9");
        Start.step("fixContacts");
        Start.step("dialog:No thanks");
        // Clears the latest-dialog record, so the null at the end shows that no dialog followed
        // "No thanks".
        ShadowDialog.reset();
        Start.insert("data", "raw_contact_id=1", "mimetype=vnd.android.cursor.item/group_membership", "data1=9");
        Start.step("fixContacts");
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void missingPlayServicesShowsTheErrorDialogAndCancelledInstallFinishes() throws Exception {
        // Set before start because boot reads it. The finally block restores it for later tests in
        // the same JVM.
        Start.playServices = false;
        try {
            start(100, true);
        } finally {
            Start.playServices = true;
        }
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Start answers every non-purchase result request with RESULT_CANCELED, so the install
        // counts as cancelled.
        Start.step("dialog:Install");
        assertEquals("Google Play services are required", ShadowToast.getTextOfLatestToast());
        // It is the only activity on the stack, so settle never pops it, and current stays the
        // finishing activity.
        assertTrue(Start.current.isFinishing());
    }
}
