// The start: Robolectric is the host. It plays the phone's part (contacts provider, Play services,
// Play Store billing, battery, permissions), launches LoadingActivity and performs the steps named by
// -Dsteps, printing what the screens show. Run: mvn test -Dtest=Start -Dcontacts=FILE -Dsteps=...
package ru.evlalia.ContactsSyncFix.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.providers.contacts.ContactsProvider;
import com.android.vending.billing.PlayStoreBilling;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import ru.evlalia.ContactsSyncFix.LoadingActivity;

/**
 * Runs as a JUnit test so that Robolectric builds the Android environment. run() is the
 * command-line entry point. All state is static because ContactsSyncFixTest drives the same host
 * through boot, launch, step and contactsChanged.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The activity on top of the stack, which steps act on and print reads. launch and settle set
     * it again whenever stack.peek() changes.
     */
    public static Activity current;
    /** The task's back stack, top first: a finished activity gives way to the one below it. */
    static Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<ActivityController<? extends Activity>>();
    /**
     * The binder that boot registers for the Play Store bind intent. settle also asks it how each
     * purchase flow ends.
     */
    public static PlayStoreBilling billing;
    /** Whether the device has Google Play services (-Dplayservices=no leaves them out). */
    public static boolean playServices = true;
    /**
     * Threads alive when boot ended. settle waits only for live non-daemon threads outside this
     * set, and counts those as the app's background work.
     */
    static Set<Thread> known = new HashSet<Thread>();

    /** The host's part: contacts from a file, Play services present, billing bound, battery, permissions. */
    public static void boot(String contactsFile, PlayStoreBilling billingService, int batteryLevel, boolean grant) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the provider stub under the contacts authority, so the app's content resolver
        // calls reach it.
        Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // Each non-blank line not starting with '#' is one tab-separated row, such as
        // "data<TAB>raw_contact_id=1<TAB>data1=Ann". The '#' test runs on the untrimmed line, so
        // an indented '#' line is inserted as data.
        if (contactsFile != null)
            for (String line : Files.readAllLines(Paths.get(contactsFile)))
                if (!line.trim().isEmpty() && !line.startsWith("#")) insert(line.split("\t"));
        // With -Dplayservices=no the package is never installed, so the package manager reports
        // that Play services are missing.
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        if (playServices) shadowOf(app.getPackageManager()).installPackage(gms);
        billing = billingService;
        // Any bindService with this action and package gets billing as its binder.
        Intent bind = new Intent(PlayStoreBilling.BIND_ACTION).setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
        // A sticky broadcast, so a later registerReceiver for ACTION_BATTERY_CHANGED returns it at
        // once. The level is on a scale of 100, so 10 means 10%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, batteryLevel).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // With grant false, both contacts permissions stay denied, and the app has to request
        // them.
        if (grant)
            shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        // Taken last, so threads that boot itself started count as known and settle never waits
        // for them.
        known.addAll(Thread.getAllStackTraces().keySet());
    }

    /** One row into the contacts provider: the table, then column=value cells, null for none. */
    public static void insert(String... cells) {
        ContentValues values = new ContentValues();
        // Starts at 1 because cells[0] names the table.
        for (int i = 1; i < cells.length; i++) {
            // The limit of 2 lets a value contain '=': "data1=a=b" gives column data1 and value
            // "a=b". A cell with no '=' throws ArrayIndexOutOfBoundsException.
            String[] pair = cells[i].split("=", 2);
            // The literal text null stores SQL NULL, so the string "null" itself cannot be
            // written.
            values.put(pair[0], pair[1].equals("null") ? null : pair[1]);
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://com.android.contacts/" + cells[0]), values);
    }

    /** Launches the launcher activity as Android does and follows the activities it starts. */
    public static void launch(Intent intent) throws Exception {
        // Earlier controllers are dropped without any lifecycle calls.
        stack.clear();
        // setup() takes the activity through create, start, resume and visible.
        stack.push(Robolectric.buildActivity(LoadingActivity.class, intent).setup());
        current = stack.peek().get();
        settle();
    }

    /** Runs the main looper and waits for the app's own threads until all is quiet. */
    public static void settle() throws Exception {
        // The loop runs at most 50 rounds. If the app never goes quiet, settle returns after the
        // last round without an error.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (!known.contains(t) && t.isAlive() && !t.isDaemon()) { t.join(100); busy = true; }
            Intent next = shadowOf(current).peekNextStartedActivity();
            // Only activities in the app's own package are built. Home, market and other outside
            // intents stay queued, so print and the tests can still read them.
            if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(current.getPackageName())) {
                // Consumes the intent that peek only looked at, so it is not followed twice.
                shadowOf(current).getNextStartedActivity();
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // This follows Android's order: the activity below pauses, the new one is created
                // and resumed, and only then does the one below stop.
                ActivityController<? extends Activity> below = stack.peek().pause();
                stack.push(Robolectric.buildActivity(type, next).setup());
                below.stop();
                current = stack.peek().get();
                busy = true;
            }
            // The bottom activity is never popped. A finishing last activity stays current, and
            // print marks it "(finished)".
            if (current.isFinishing() && stack.size() > 1) {
                stack.pop().pause().stop().destroy();
                // The activity below comes back through restart and resume, as it does when
                // Android returns to it.
                current = stack.peek().restart().resume().get();
                busy = true;
            }
            ShadowActivity.IntentForResult forResult = shadowOf(current).getNextStartedActivityForResult();
            // Android routes a plain startActivity through startActivityForResult with request
            // code -1. The check therefore answers only real result requests.
            if (forResult != null && forResult.requestCode >= 0) {
                Intent data = new Intent();
                int code = PlayStoreBilling.PURCHASE_ACTION.equals(forResult.intent.getAction())
                        ? billing.purchaseResult(forResult.intent, data) : Activity.RESULT_CANCELED;
                System.out.println("started for result: " + forResult.intent);
                // Delivers onActivityResult to the current activity.
                shadowOf(current).receiveResult(forResult.intent, code, data);
                busy = true;
            }
            // Returns only after a round in which nothing happened and the main looper was idle.
            // Any action can set off another one, such as a result that starts a new activity.
            if (!busy && shadowOf(Looper.getMainLooper()).isIdle()) return;
        }
    }

    /** The system's contacts-change broadcast, then the started service run to its end. */
    public static void contactsChanged() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent changed = new Intent(Intent.ACTION_PROVIDER_CHANGED);
        boolean enabled = false; // Android delivers nothing to a disabled receiver
        // A receiver counts unless its setting is explicitly disabled, so the default state counts
        // as enabled. One enabled receiver is enough.
        for (android.content.pm.ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(changed, 0))
            enabled |= app.getPackageManager().getComponentEnabledSetting(new ComponentName(r.activityInfo.packageName, r.activityInfo.name))
                    != android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        if (enabled) app.sendBroadcast(changed);
        settle();
        Intent started;
        // Skips started-service intents that have no component. Only the first one with a
        // component is run; any after it stay queued.
        do started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (started != null && started.getComponent() == null);
        if (started == null) return;
        System.out.println("started service: " + started.getComponent().getShortClassName());
        // Robolectric never runs started services on its own. Here the service is built, created
        // and given onStartCommand with flags 0 and startId 1.
        ServiceController<?> service = Robolectric.buildService(
                Class.forName(started.getComponent().getClassName()).asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
        settle();
        // The service is destroyed only if it called stopSelf; otherwise it is left created.
        if (shadowOf(service.get()).isStoppedBySelf()) service.destroy();
    }

    /**
     * A step is back, contactsChanged, launch, menu:<id name>, dialog:<button text>, or else the
     * id name of a view to click. Every step ends with settle.
     */
    public static void step(String step) throws Exception {
        System.out.println("== step " + step);
        if (step.equals("back")) current.onBackPressed();
        else if (step.equals("contactsChanged")) contactsChanged();
        else if (step.equals("launch")) launch(new Intent(Intent.ACTION_MAIN));
        else if (step.startsWith("menu:")) shadowOf(current).clickMenuItem(id(step.substring(5)));
        else if (step.startsWith("dialog:")) click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), step.substring(7));
        else current.findViewById(id(step)).performClick();
        settle();
    }

    /**
     * Looks up an R.id value by its entry name. An unknown name gives 0.
     */
    static int id(String name) { return current.getResources().getIdentifier(name, "id", current.getPackageName()); }

    /**
     * A depth-first search that clicks only the first match. Buttons are TextViews, so they match
     * by their label, with case counted.
     */
    static boolean click(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) && view.isShown())
            return view.performClick();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    static void printViews(View view, String indent) {
        // A hidden view's whole subtree is skipped, because none of its children counts as shown.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            // Views with no positive id print with an empty name.
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
            String state = view instanceof CheckBox ? (((CheckBox) view).isChecked() ? " [x]" : " [ ]") : "";
            System.out.println(indent + name + state + (view.isEnabled() ? "" : " (disabled)") + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printViews(((ViewGroup) view).getChildAt(i), indent + " ");
    }

    /**
     * Printing also clears what it has shown: toasts, queued started activities and log lines.
     * Each print therefore shows only what happened since the previous one. Notifications are not
     * cleared, so they are listed again.
     */
    public static void print() {
        System.out.println("screen: " + current.getClass().getSimpleName() + (current.isFinishing() ? " (finished)" : ""));
        printViews(current.getWindow().getDecorView(), " ");
        if (ShadowToast.getLatestToast() != null) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is printed, and only while it is still showing.
        if (dialog != null && dialog.isShowing()) { System.out.println("dialog:"); printViews(dialog.getWindow().getDecorView(), " "); }
        NotificationManager nm = (NotificationManager) current.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications())
            System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        Intent started;
        while ((started = shadowOf(current).getNextStartedActivity()) != null) System.out.println("started: " + started);
        // Lines logged under the tag "Analytics".
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("Analytics")) System.out.println("analytics: " + hit.msg);
        ShadowLog.reset();
    }

    static void printContacts() {
        for (String table : new String[]{"groups", "raw_contacts", "data"}) {
            // Every column of every row, read through the provider. A NULL cell prints as null.
            Cursor c = current.getContentResolver().query(Uri.parse("content://com.android.contacts/" + table), null, null, null, null);
            System.out.println("contacts store, " + table + ":");
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(" ");
                for (int i = 0; i < c.getColumnCount(); i++) row.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                System.out.println(row);
            }
            c.close();
        }
    }

    @Test
    public void run() throws Exception {
        // Must be set before boot, because boot reads it.
        playServices = !"no".equals(System.getProperty("playservices"));
        // -Dbattery defaults to 100 and must be an integer, otherwise parseInt throws. Only the
        // value "no" turns off Play services or the permission grant.
        boot(System.getProperty("contacts"), new PlayStoreBilling(RuntimeEnvironment.getApplication()),
                Integer.parseInt(System.getProperty("battery", "100")), !"no".equals(System.getProperty("grant")));
        launch(new Intent(Intent.ACTION_MAIN));
        print();
        // Steps are comma-separated, and empty entries are skipped, so a missing -Dsteps or a
        // trailing comma runs no extra steps.
        for (String step : System.getProperty("steps", "").split(","))
            if (!step.isEmpty()) { step(step); print(); }
        printContacts();
    }
}
