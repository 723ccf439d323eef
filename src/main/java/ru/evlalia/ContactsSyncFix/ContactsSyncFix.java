/*
 * Main screen of the app. onCreate restores the saved toggles, counts the launch and opens the
 * Purchases connection; PurchaseHandler's callback then decides from owned products whether
 * donation panels and ads stay visible. fixContacts starts a ContactsSyncFixer run and hands it a
 * FixContactsHandler, which posts progress to the views, applies batches of contact operations
 * and, on completion, counts fixes and may open the rate dialog. Purchase results come back
 * through onActivityResult, which sets _donated or _noads and calls UpdateDonated to refresh
 * visibility. Interstitials are requested during progress and after the rate dialog, and shown
 * from their load callbacks.
 */
package ru.evlalia.ContactsSyncFix;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import ru.evlalia.ContactsSyncFix.Interfaces.IFixContactsHandler;
import ru.evlalia.ContactsSyncFix.Interfaces.IPurchaseHandler;

public class ContactsSyncFix extends Activity
{
    /**
     * Tag used by every Log call in this class, including those in the inner handlers.
     */
    final String LOG_TAG = "ContactsSyncFix";

    private static final long DOUBLE_PRESS_INTERVAL = 1000L;
    private long _lastPressTime;

    /**
     * Billing helper shared by the purchase callback, the donate methods and onActivityResult; it
     * is initialized through InitPurchases in onCreate and closed in onDestroy.
     */
    Purchases purchases = new Purchases();

    /**
     * True once any of the six donation product ids is owned; hides the donate panel and all ads
     * and suppresses the rate dialog.
     */
    private Boolean _donated = false;
    /**
     * Ownership of the no_ads product; hides the banner and stops interstitials, but unlike
     * _donated leaves the donate panel in place.
     */
    private Boolean _noads = false;
    /**
     * Limits the progress interstitial to one show per fix run: fixContacts resets it, the
     * interstitial's onAdLoaded sets it.
     */
    private Boolean _adShown = false;

    private int _numberOfFixes;
    private int _numberOfLaunches;
    /**
     * UpdateDonated shows the watch-ad button only when _numberOfLaunches is strictly greater than
     * this; with 2, the third launch is the first that qualifies.
     */
    private int CONST_NUMBER_OF_LAUNCHES_FOR_AD = 2;
    private InterstitialAd _interstitial;
    private InterstitialAd _interstitialAfterRate;
    /**
     * Passed to the Play services error dialog so its result can be told apart in
     * onActivityResult.
     */
    static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1001;


    /**
     * Price of "donation5" fetched in OnConnectionComplete; onActivityResult reads its amount and
     * currency for revenue reporting.
     */
    public PriceData price;
    /**
     * Label for the donate5 button, reused for the donate button in the rate dialog so both show
     * the same price text.
     */
    private String _buttonText;

    /**
     * Loaded from preferences in onCreate; the checkbox listener writes only the preference, not
     * this field.
     */
    boolean fixSpecialCharacters = false;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Default label used until the billing connection supplies a price.
        _buttonText = getResources().getString(R.string.donate5);

        setContentView(R.layout.main);

        // The banner is requested at once; UpdateDonated hides it later if a donation or no-ads
        // purchase is found.
        AdView adView = (AdView)findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        adView.loadAd(adRequest);

        // The purchase callback looks views up by id, so the content view must already be set when
        // the connection starts.
        InitPurchases();

        final SharedPreferences settings = getSharedPreferences("ContactsSyncFixPreferences", MODE_PRIVATE);
        final PackageManager pm = getPackageManager();
        // Whether changes are monitored is stored as the enabled state of this receiver component
        // in the PackageManager, not in preferences.
        final ComponentName compName = new ComponentName(getApplicationContext(), ContactsChangeBroadcastReceiver.class);

        CheckBox monitorChangesCheckbox = (CheckBox) findViewById(R.id.monitorChanges);
        int settingVal = pm.getComponentEnabledSetting(compName);
        // DEFAULT is treated as enabled, so the box starts checked until the user disables the
        // component explicitly.
        monitorChangesCheckbox.setChecked(settingVal == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT || settingVal == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        monitorChangesCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                // DONT_KILL_APP keeps the running process alive while the component state changes.
                pm.setComponentEnabledSetting(
                        compName,
                        isChecked ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        });

        // Both interstitials must exist before ReportProgress or the rate dialog can call loadAd
        // on them.
        InitAds();

        final CheckBox autoFixCheckBox = (CheckBox) findViewById(R.id.autoFix);
        final CheckBox autoFixSilentCheckBox = (CheckBox) findViewById(R.id.autoFixSilent);


        // A missing key means automatic fixing is on.
        Boolean autoFixValue = settings.getBoolean("autoFix", true); // on by default

        // Incremented and persisted on each onCreate, so a recreated activity also counts as a
        // launch.
        _numberOfLaunches = CheckNumberOfLaunchesAndIncrease();
        // With false the stored count is only read (and written back unchanged).
        _numberOfFixes = CheckNumberOfFixesIncrease(false);
        ContactsSyncFixApplication.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(ContactsSyncFixApplication.versionName + " UI")
                .setAction("Launch Count. Number of fixes: " + _numberOfFixes)
                .setLabel("Number of launches: " + _numberOfLaunches).build());

        // Each checkbox is set before its listener is attached, so restoring the saved value does
        // not write it back again.
        autoFixCheckBox.setChecked(autoFixValue);
        // The silent option can only be changed while automatic fixing is on.
        autoFixSilentCheckBox.setEnabled(autoFixValue);
        autoFixCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("autoFix", isChecked);
                editor.commit();

                if (!isChecked) {
                    // Clearing the silent box also fires its own listener, which persists false
                    // for "autoFixSilent".
                    autoFixSilentCheckBox.setChecked(false);
                }

                autoFixSilentCheckBox.setEnabled(isChecked);
            }
        });


        final CheckBox fixSpecialCharactersCheckBox = (CheckBox) findViewById(R.id.fixSpecialCharacters);

        // A missing key means special characters are not fixed.
        fixSpecialCharacters = settings.getBoolean("fixSpecialCharacters", false); // off by default

        fixSpecialCharactersCheckBox.setChecked(fixSpecialCharacters);
        fixSpecialCharactersCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("fixSpecialCharacters", isChecked);
                editor.commit();
            }
        });



        autoFixSilentCheckBox.setChecked(settings.getBoolean("autoFixSilent", false));
        autoFixSilentCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("autoFixSilent", isChecked);
                editor.commit();
            }
        });
    }

    /**
     * Reads "numberOfFixes" (0 if absent), adds one only when isIncrease is true, commits the
     * value synchronously and returns it; e.g. stored 4 with true gives 5 both stored and
     * returned, with false gives 4.
     */
    private int CheckNumberOfFixesIncrease(boolean isIncrease)
    {
        SharedPreferences settings = getSharedPreferences("ContactsSyncFixPreferences", MODE_PRIVATE);

        int numberOfFixes = settings.getInt("numberOfFixes", 0);

        if (isIncrease)
        {
            numberOfFixes++;
        }

        Log.i(LOG_TAG, "Number of fixes is " + numberOfFixes);


        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("numberOfFixes", numberOfFixes);
        editor.commit();

        return numberOfFixes;
    }

    /**
     * Same pattern for "numberOfLaunches", always adding one; the very first launch returns 1.
     */
    private int CheckNumberOfLaunchesAndIncrease()
    {
        SharedPreferences settings = getSharedPreferences("ContactsSyncFixPreferences", MODE_PRIVATE);

        int numberOfLaunches = settings.getInt("numberOfLaunches", 0);

        numberOfLaunches++;
        Log.i(LOG_TAG, "Number of launches is " + numberOfLaunches);


        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("numberOfLaunches", numberOfLaunches);
        editor.commit();

        return numberOfLaunches;
    }

    /**
     * Creates both interstitials but loads neither; loading is triggered from ReportProgress and
     * the rate dialog, and each is shown from its own onAdLoaded.
     */
    private void InitAds()
    {
        // Create the interstitial.
        _interstitial = new InterstitialAd(this);
        _interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");

        _interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Several loads can be requested during one run, for example at progress 10 and
                // 20; only the first ad to finish loading is shown.
                if (!_adShown) {
                    _interstitial.show();
                    _adShown = true;
                }
            }
        });

        // Create the interstitial.
        _interstitialAfterRate = new InterstitialAd(this);
        _interstitialAfterRate.setAdUnitId("YOUR_AFTER_RATE_AD_UNIT_ID");

        _interstitialAfterRate.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The after-rate ad has no guard and is shown each time a load completes.
                _interstitialAfterRate.show();
            }
        });
    }

    /**
     * Also called again from the purchase callback's failure path to retry the connection.
     */
    private void InitPurchases()
    {
        purchases.Init(this, new PurchaseHandler());
    }

    /**
     * Callback run by Purchases once the billing connection is ready; it establishes _donated,
     * _noads and the donation price, then refreshes the panels.
     */
    private class PurchaseHandler implements IPurchaseHandler
    {
        public void OnConnectionComplete()
        {
            try
            {
                // Any one of the six donation ids counts as donated, matching the ids accepted in
                // onActivityResult.
                _donated = purchases.IsPurchased("ru.evlalia.contactssyncfix.donation")
                || purchases.IsPurchased("donation5")
                || purchases.IsPurchased("ru.evlalia.contactssyncfix.donation10")
                || purchases.IsPurchased("ru.evlalia.contactssyncfix.donation2")
                || purchases.IsPurchased("ru.evlalia.contactssyncfix.donation3")
                || purchases.IsPurchased("ru.evlalia.contactssyncfix.donation4")
                ;

                _noads = purchases.IsPurchased(purchases.no_ads);

                if (!_donated)
                {
                    // The label is rebuilt from the resource text each time so repeated callbacks
                    // do not append the price twice.
                    _buttonText = getResources().getString(R.string.donate5);
                    PriceData priceData = new PriceData();
                    // A PriceData with an empty formatted price is the fallback handed to GetPrice
                    // and is what the check below compares against.
                    priceData.setFormattedPrice("");

                    price = purchases.GetPrice("donation5", priceData);

                    if (price.getFormattedPrice() != "") {
                        // The label becomes the donate5 text, the forname text and the formatted
                        // price, joined by single spaces.
                        _buttonText += " " + getResources().getString(R.string.forname) + " " + price.getFormattedPrice();
                        Button b5 = (Button) findViewById(R.id.donate5);
                        b5.setText(_buttonText);
                    }
                }
            }
            catch(RemoteException ex)
            {
                // failCtr counts failed connections: failures one to five each restart
                // InitPurchases and return before touching the panel; the sixth leaves _donated
                // false and falls through to show the panels anyway.
                Log.e(LOG_TAG, "Error on connect " + failCtr, ex);
                failCtr ++;

                if (failCtr > 5) {
                    _donated = false;
                } else {
                    InitPurchases();
                    return;
                }
            }

            LinearLayout donatePanel = (LinearLayout) findViewById(R.id.donatePanel);
            // The donate panel is enabled only once billing state is known or the retries are
            // exhausted.
            donatePanel.setEnabled(true);

            UpdateDonated();
            // UpdateDonated runs now with the purchase state and again after LoadReward finds a
            // rewarded product intent.
            LoadReward();


        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so the result of the recovery dialog is rechecked when the user
        // returns.
        checkPlayServices();
    }

    /**
     * Returns true only on SUCCESS; a recoverable error opens the Play services dialog, any other
     * error shows a toast and finishes the activity.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                showErrorDialog(resultCode);
            } else {
                Toast.makeText(this, getResources().getString(R.string.devicenotsupported), Toast.LENGTH_LONG).show();
                finish();
            }
            return false;
        }
        return true;
    }

    void showErrorDialog(int code) {
        // The dialog's outcome returns through onActivityResult with
        // REQUEST_CODE_RECOVER_PLAY_SERVICES.
        GooglePlayServicesUtil.getErrorDialog(code, this,
                REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        // The action_quit entry of this menu is handled in onOptionsItemSelected.
        inflater.inflate(R.menu.actionmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_quit:
                quit();
                return true;
            default:
                // Items other than quit go to the default handling.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds the rate dialog in code and shows it, unless "dontshowagain" is set in prefs. Donate
     * keeps the dialog open; the rewarded-product button exists only when an intent was loaded;
     * rate opens the store page; no stores "dontshowagain"; later only closes. No and later both
     * request the after-rate interstitial unless _noads is set.
     */
    public void showRateDialog(final Context mContext, final SharedPreferences prefs)
    {
        // Created up front so the "no" button's listener can commit through it later.
        final SharedPreferences.Editor editor = prefs.edit();

        boolean dontshowagain = prefs.getBoolean("dontshowagain", false);

        if (dontshowagain) {return;}

        final Tracker tracker = ContactsSyncFixApplication.tracker;

        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(ContactsSyncFixApplication.versionName + " UI")
                .setAction("Show Final Dialog").build());

        final Dialog dialog = new Dialog(mContext);

        dialog.setTitle(mContext.getResources().getString(R.string.rateTitle));

        LinearLayout ll = new LinearLayout(mContext);
        ll.setOrientation(LinearLayout.VERTICAL);

        TextView tv = new TextView(mContext);
        tv.setText(mContext.getResources().getString(R.string.rateText));
        tv.setWidth(240);
        tv.setPadding(4, 0, 4, 10);
        ll.addView(tv);

        Button b_donate = new Button(mContext);
        // Uses the same label as the main donate5 button, including the price if one was fetched.
        b_donate.setText(_buttonText);
        b_donate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(ContactsSyncFixApplication.versionName + " UI")
                        .setAction("Donate From Final").build());

                // The dialog stays open; the purchase outcome arrives in onActivityResult.
                donate5(v);
            }
        });
        ll.addView(b_donate);

        // Set by the background thread in LoadReward; the volatile field lets this UI-thread read
        // see that write.
        if (_rewardedProductIntent != null) {
            Button b_reward = new Button(mContext);
            b_reward.setText(mContext.getResources().getString(R.string.paidProduct));
            b_reward.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(ContactsSyncFixApplication.versionName + " UI")
                            .setAction("Paid Product From Final").build());

                    showRewardedProduct();

                    dialog.dismiss();
                }
            });
            ll.addView(b_reward);
        }

        Button b_rate = new Button(mContext);
        b_rate.setText(mContext.getResources().getString(R.string.rate));
        b_rate.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(ContactsSyncFixApplication.versionName + " UI")
                        .setAction("Rate From Final").build());

                // Opens the app's store page through the market scheme.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=ru.evlalia.ContactsSyncFix")));
                dialog.dismiss();

            }
        });
        ll.addView(b_rate);

        Button b_no = new Button(mContext);
        b_no.setText(mContext.getResources().getString(R.string.no));
        b_no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (editor != null) {
                    // Once stored, later calls to showRateDialog return before sending any event
                    // or building the dialog.
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }

                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(ContactsSyncFixApplication.versionName + " UI")
                        .setAction("Do not show again Final").build());

                dialog.dismiss();

                // The after-rate ad is shown from its onAdLoaded as soon as this load completes.
                if (!_noads)
                _interstitialAfterRate.loadAd(
                        new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID")
                                .build());
            }
        });
        ll.addView(b_no);

        Button b_later = new Button(mContext);
        b_later.setText(mContext.getResources().getString(R.string.later));
        b_later.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(ContactsSyncFixApplication.versionName + " UI")
                        .setAction("Next time From Final").build());
                dialog.dismiss();

                if (!_noads)
                _interstitialAfterRate.loadAd(
                        new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID")
                                .build());
            }
        });
        ll.addView(b_later);

        dialog.setContentView(ll);
        dialog.show();
    }

    /**
     * Written by LoadReward's worker thread and read on the UI thread, hence volatile; stays null
     * when loading fails.
     */
    private volatile PendingIntent _rewardedProductIntent;
    /**
     * Request code for the rewarded product flow, matched in onActivityResult to grant no-ads.
     */
    private static final int RC_BUY = 111234;

    /**
     * Launches the rewarded product's intent sender for a result under RC_BUY; any exception,
     * including a null intent, is only reported to analytics and nothing is shown to the user.
     */
    private void showRewardedProduct()
    {
        try {
            startIntentSenderForResult(
                    _rewardedProductIntent.getIntentSender(), RC_BUY, new Intent(), 0, 0, 0
                    );
        } catch (Exception ex) {
            TrackError("Failed to play video", ex.getMessage());
        }
    }

    /**
     * Does not call super, so the activity is not finished; back sends the user to the home screen
     * like quit.
     */
    @Override
    public void onBackPressed()
    {
        quit();
    }

    private void quit() {
        {
            // An ACTION_MAIN intent with CATEGORY_HOME brings up the launcher while this activity
            // stays alive in the background.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Log.d(LOG_TAG, "CSF Activity OnDestroy");
        // Releases the billing connection opened in InitPurchases.
        purchases.Close();
    }

    /**
     * Reports an error event under the "<version> Errors" category with msg as action and text as
     * label.
     */
    private void TrackError(String msg, String text)
    {
        ContactsSyncFixApplication.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(ContactsSyncFixApplication.versionName + " Errors")
                .setAction(msg)
                .setLabel(text).build());
    }

    /**
     * Fetches the rewarded product intent for no_ads off the UI thread, then calls UpdateDonated
     * back on the UI thread because it touches views. A failure is only tracked; the intent then
     * stays null and neither the watch-ad nor the rewarded-product button appears.
     */
    private void LoadReward()
    {
        final ContactsSyncFix act = this;

        new Thread(new Runnable() {
            public void run() {
                try {
                    _rewardedProductIntent = purchases.GetRewardedProductIntent(act, purchases.no_ads);
                    Log.d(LOG_TAG, "Reward ad loaded");
                    act.runOnUiThread(new Runnable() {
                        public void run() {
                            UpdateDonated();
                        }
                    });
                } catch (Exception ex) {
                    TrackError("Failed to load reward", ex.toString());
                }
            }
        }).start();
    }

    /**
     * Only hides or shows views and never makes the donate panel visible again, so calling it
     * repeatedly is harmless. Example: not donated, no _noads, intent loaded, 3 launches gives a
     * visible watch-ad button; with 2 launches the button keeps its layout visibility.
     */
    private void UpdateDonated()
    {

        LinearLayout ll1 = (LinearLayout) findViewById(R.id.donatePanel);
        LinearLayout ll2 = (LinearLayout) findViewById(R.id.autoFixPanel);
        AdView adView = (AdView)findViewById(R.id.adView);
        Button watchAdButton = (Button) findViewById(R.id.watchAd);

        if (_donated) {
            ll1.setVisibility(View.GONE);
            watchAdButton.setVisibility(View.GONE);
            ll2.setVisibility(View.VISIBLE);
        }

        // Either purchase removes the banner; the watch-ad button is considered only when neither
        // is owned.
        if (_donated || _noads)
        {
            adView.setVisibility(View.GONE);
        }
        else
        {
            if (_rewardedProductIntent != null && _numberOfLaunches > CONST_NUMBER_OF_LAUNCHES_FOR_AD)
            {
                watchAdButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles three request codes: the Play services recovery dialog, the rewarded product
     * (RC_BUY) and donation purchases (purchases.code).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Tracker tracker = ContactsSyncFixApplication.tracker;

        if (requestCode == REQUEST_CODE_RECOVER_PLAY_SERVICES) {
            // Cancelling the recovery closes the app, since it cannot run without Play services;
            // any other result simply returns.
            if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, getResources().getString(R.string.googleplayservices),
                        Toast.LENGTH_SHORT).show();
                finish();
            }
            return;
        }

        // Only a successful RC_BUY result is parsed; the purchase JSON must have purchaseState "0"
        // and the no_ads product id for ads to be turned off.
        if (requestCode == RC_BUY && resultCode == RESULT_OK) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            try {
                JSONObject jo = new JSONObject(purchaseData);
                String productId = jo.getString("productId");
                String developerPayload = jo.getString("developerPayload");

                if (jo.getString("purchaseState").equals("0") && productId.equals(purchases.no_ads))
                {
                    _noads = true;
                    UpdateDonated();
                }
            }
            catch(JSONException ex)
            {
                // A malformed or missing purchase JSON is logged and tracked, leaving _noads
                // unchanged.
                Log.e(LOG_TAG, "Error in json parsing " + failCtr, ex);
                TrackError("Wrong JSON received", "");
            }
        }

        // A donation counts only when the JSON has purchaseState "0", one of the six donation ids
        // and a developerPayload equal to purchases.lastPayload; any mismatch falls through to the
        // failure event and toast.
        if (requestCode == purchases.code)
        {
            // RESPONSE_CODE defaults to 0 when absent and is reported only for non-OK results.
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            if (resultCode == RESULT_OK) {
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String productId = jo.getString("productId");
                    String developerPayload = jo.getString("developerPayload");

                    if (jo.getString("purchaseState").equals("0") && (
                        productId.equals("ru.evlalia.contactssyncfix.donation")
                        || productId.equals("donation5")
                        || productId.equals("ru.evlalia.contactssyncfix.donation10")
                        || productId.equals("ru.evlalia.contactssyncfix.donation2")
                        || productId.equals("ru.evlalia.contactssyncfix.donation3")
                        || productId.equals("ru.evlalia.contactssyncfix.donation4")
                    ))
                    {
                        // lastPayload is kept by Purchases for the purchase it last started, so
                        // this ties the result to that request.
                        if (developerPayload.equals(purchases.lastPayload))
                        {
                            String orderId = jo.getString("orderId");
                            String productSku = jo.getString("productId");

                            _donated = true;
                            UpdateDonated();

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.thankYou), Toast.LENGTH_SHORT).show();

                            // Revenue and currency come from price, which OnConnectionComplete
                            // fetched for donation5.
                            Map<String, String> transaction =  new HitBuilders.TransactionBuilder()
                                    .setTransactionId(orderId)
                                    .setAffiliation("Google Play")
                                    .setRevenue(price.getPrice())
                                    .setTax(0.00)
                                    .setShipping(0.00)
                                    .setCurrencyCode(price.getCurrency())
                                    .build();

                            Map<String, String> item = new HitBuilders.ItemBuilder()
                                    .setTransactionId(orderId)
                                    .setName("Donation 5")
                                    .setSku(productSku)
                                            .setPrice(price.getPrice())
                                            .setQuantity(1)
                                            .setCurrencyCode(price.getCurrency())
                                            .build();

                            ContactsSyncFixApplication.tracker.send(transaction);
                            ContactsSyncFixApplication.tracker.send(item);

                            tracker.send(new HitBuilders.EventBuilder()
                                            .setCategory(ContactsSyncFixApplication.versionName + " Money")
                                            .setAction("Donation succeeded")
                                            .setLabel(price.getCurrency()).build()
                            );

                            // Returning here skips the failure event and the failure toast below.
                            return;
                        }
                    }

                    // Reached when the state, product id or payload did not match.
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(ContactsSyncFixApplication.versionName + " Money")
                            .setAction("Donation failed with OK result").build());

                } catch (JSONException ex) {
                    Log.e(LOG_TAG, "Error in json parsing " + failCtr, ex);
                    TrackError("Wrong JSON received", "");
                }

                // Also shown after a JSON parsing error, since the catch block falls through to
                // it.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.donationFailure), Toast.LENGTH_SHORT).show();
            }
            else
            {
                // A cancelled or failed purchase is only tracked, with the billing response code
                // in the action and the activity result code as label.
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(ContactsSyncFixApplication.versionName + " Money")
                        .setAction("Donation failed with non OK result " + responseCode)
                        .setLabel("" + resultCode).build()
                );
            }
        }
    }


    /**
     * Each donate method starts a purchase for one product id; the result comes back to
     * onActivityResult under purchases.code.
     */
    public void donate(View v)
    {
        purchases.Purchase("ru.evlalia.contactssyncfix.donation");
    }

    public void watchAd(View v)
    {
        ContactsSyncFixApplication.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(ContactsSyncFixApplication.versionName + " UI")
                .setAction("Paid Product From Main").build());
        // Same flow as the rewarded-product button in the rate dialog, tracked with a different
        // action.
        showRewardedProduct();
    }

    /**
     * Tracks a UI event and then delegates to donate5, which sends its own Money click event, so
     * one press records both.
     */
    public void donate5External(final View v)
    {
        ContactsSyncFixApplication.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(ContactsSyncFixApplication.versionName + " UI")
                .setAction("Donation From Main").build());
        donate5(v);

    }

    public void donate5(final View v)
    {
        ContactsSyncFixApplication.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(ContactsSyncFixApplication.versionName + " Money")
                .setAction("DonationClick").build());

        purchases.Purchase("donation5");
    }

    public void donate2(View v)
    {
        purchases.Purchase("ru.evlalia.contactssyncfix.donation2");
    }

    public void donate3(View v)
    {
        purchases.Purchase("ru.evlalia.contactssyncfix.donation3");
    }

    public void donate4(View v)
    {
        purchases.Purchase("ru.evlalia.contactssyncfix.donation4");
    }

    public void donate10(View v)
    {
        purchases.Purchase("ru.evlalia.contactssyncfix.donation10");
    }

    public void quit(View v)
    {
        quit();
    }

    /**
     * Counts failed billing connections across PurchaseHandler retries; also included in JSON
     * error logs.
     */
    int failCtr = 0;

    public void fixContacts(View v)
    {
        // Resetting the guard lets one progress interstitial show during this new run.
        _adShown = false;

        new ContactsSyncFixer().Run(this, new FixContactsHandler(this), false);
    }

    /**
     * Receives callbacks from the fix run; every view change is posted through mHandler, which
     * binds to the thread that creates the handler (the UI thread in fixContacts). The views are
     * looked up when it is constructed, so the layout must be set by then.
     */
    private class FixContactsHandler implements IFixContactsHandler
    {
        ProgressBar progress = (ProgressBar)findViewById(R.id.progressBar);
        TextView status = (TextView)findViewById(R.id.status);
        TextView scrolledTb = (TextView)findViewById(R.id.scrolledTb);
        Button button = (Button)findViewById(R.id.fixContacts);
        Handler mHandler = new Handler();
        Context context;

        public FixContactsHandler(Context ctx)
        {
            context = ctx;
        }

        /**
         * Resets the bar, sets its maximum to the expected number of steps and disables the fix
         * button until OnComplete re-enables it.
         */
        public void OnStart(final int number)
        {
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    progress.setProgress(0);
                    button.setEnabled(false);
                    scrolledTb.setText("");
                    progress.setMax(number);
                }
            });
        }

        /**
         * Updates the status line and appends any non-empty scrolled text. When increment is true
         * the bar advances by one, and each time it reaches a multiple of 10 (10, 20, ...) an
         * interstitial is requested if nothing was bought and none has been shown in this run.
         */
        public void ReportProgress(final String message, final String scrolledText, final int color, final Boolean increment)
        {
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    status.setText(message);
                    status.setTextColor(color);

                    if (scrolledText != null && scrolledText != "") {
                        scrolledTb.append(scrolledText);
                    }

                    if (increment)
                    {
                        progress.incrementProgressBy(1);

                        if (!_donated && !_noads && progress.getProgress() % 10 == 0 && !_adShown) {
                            _interstitial.loadAd(
                                    new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID")
                                            .build());
                        }
                    }
                }
            });
        }

        /**
         * Applies the queued operations as one applyBatch call against the contacts authority, so
         * they run together; an empty list skips the call. The list is cleared afterwards for the
         * caller to reuse; if applyBatch throws, the exception reaches the caller and the list is
         * not cleared.
         */
        public void OnPersistenceRequired(ArrayList<ContentProviderOperation> ops) throws Exception
        {
            Log.d(LOG_TAG, "Performing operations: " + ops.size());

            if (context == null)
            {
                throw new NullPointerException("Context is null");
            }

            if (ops.size() > 0)
            {
                // Used only for the log line; it has no effect on the batch.
                String packages = GetContactPackages();
                Log.d(LOG_TAG, "Available providers: " + packages + ".");

                ContentResolver resolver = context.getContentResolver();
                if (resolver == null) {
                    throw new NullPointerException("Content resolver is null");
                }

                if (ops == null) {
                    throw new NullPointerException("Ops is null");
                }

                resolver.applyBatch(ContactsContract.AUTHORITY, ops);
            }
            else
            {
                Log.d(LOG_TAG, "Ignoring 0 operations.");
            }

            ops.clear();
        }

        /**
         * Collects the authorities of installed content providers whose authority contains
         * "contact", each as ", authority;"; two matches give ", a;, b;". Any exception is
         * returned as "Error: " plus its message instead of being thrown.
         */
        private String GetContactPackages()
        {
            try
            {
                String packages = "";

                for(PackageInfo pi : context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS))
                {
                    ProviderInfo[] prov = pi.providers;
                    if (prov != null)
                        for (int i = 0; i < prov.length; i++) {
                            if (prov[i].authority != null && prov[i].authority.contains("contact")) {
                                packages += ", " + prov[i].authority + ";";
                            }
                        }
                }

                return packages;
            }
            catch(Exception ex)
            {
                return "Error: " + ex.getMessage();
            }
        }

        /**
         * A positive totalCtr adds one to the persisted fix count and sends a success event;
         * otherwise a no-fix event with the current counters is sent. On the UI thread it then
         * re-enables the fix button and opens the rate dialog when something was fixed and no
         * donation is owned.
         */
        public void OnComplete(final int totalCtr)
        {
            final Tracker tracker = ContactsSyncFixApplication.tracker;

            if (totalCtr > 0)
            {
                _numberOfFixes = CheckNumberOfFixesIncrease(true);
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(ContactsSyncFixApplication.versionName + " Results Overview")
                        .setAction("App success. Errors found and fixed. Donated " +
                                String.valueOf(_donated) + " , watched ad " +
                                String.valueOf(_noads))
                        .setLabel("Number of fixes up to date" + _numberOfFixes)
                        .setValue(totalCtr).build());
            }
            else
            {
                tracker.send(new HitBuilders.EventBuilder()
                        .setCategory(ContactsSyncFixApplication.versionName + " Results Overview")
                        .setAction("App success. Errors not found/not fixed. ")
                        .setLabel("Number of launches " + _numberOfLaunches +
                                " number of fixes" +
                                _numberOfFixes)
                        .setValue(totalCtr).build());
            }

            mHandler.post(new Runnable()
            {
                public void run()
                {
                    button.setEnabled(true);

                    if (totalCtr > 0 && !_donated) {
                        // The same preferences file holds "dontshowagain", which showRateDialog
                        // checks before showing anything.
                        SharedPreferences prefs = getSharedPreferences("ContactsSyncFixPreferences", MODE_PRIVATE);
                        showRateDialog(context, prefs);
                    }
                }
            });
        }

    }
}
