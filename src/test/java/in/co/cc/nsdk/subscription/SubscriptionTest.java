package in.co.cc.nsdk.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nordedex.mightyraju3dhero.R;
import com.nordedex.stubs.billing.BillingServiceStandIn;
import com.nordedex.stubs.net.HostRedirect;
import com.nordedex.stubs.subscription.SubscriptionServer;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.NordedexUnityActivity;
import in.co.cc.nsdk.SdkRun;
import in.co.cc.nsdk.subscription.util.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The subscription check and the subscription dialogs, from the game's activity as the start
 * creates it, against the subscription server and Play billing stand-ins. The game's part: enable,
 * initGoogleSubscription, getSkuPrice, showDialog, showCongratulationsDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    /**
     * The server is built with this secret, and enable passes it to the SDK; passing another
     * secret makes the server's answer an error.
     */
    private static final String SECRET = "mr3dh-app-secret-0f3a9c";
    private static final String SKU = "mr3dh_weekly";
    private static final String OTHER_APP = "com.nordedex.other";
    private static final String STORE_PAGE = "https://play.google.com/store/apps/details?id=" + OTHER_APP;
    /**
     * Static because it is generated once in the BeforeClass method; key generation is slow enough
     * to keep out of each test.
     */
    private static KeyPair playKey;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SdkRun.Heard game = new SdkRun.Heard();
    /**
     * Shares the recorder's list, so observer, price and dialog callbacks all land in one ordered
     * list.
     */
    private final List<String> heard = game.calls;
    /**
     * Dialog callbacks such as "Error Close button press" are recorded through this proxy into
     * heard.
     */
    private final SubscriptionDialogListener dialogs = game.as(SubscriptionDialogListener.class);
    private SubscriptionServer server;
    private Activity activity;
    /**
     * The size of EVENTS when the test started; actions() skips everything before it.
     */
    private int events;

    @BeforeClass
    public static void keys() throws Exception {
        playKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    @Before
    public void start() throws Exception {
        SdkRun.reset(CheckUserSubscription.class, SubscriptionBase.class);
        BillingServiceStandIn.reset();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
        server = new SubscriptionServer(SECRET);
        HostRedirect.install().add("rewards.example", server.getAddress());
        activity = Robolectric.buildActivity(NordedexUnityActivity.class).create().start().resume().get();
        // Taken after the activity starts, so events logged while it was created are left out.
        events = FlurryAgent.EVENTS.size();
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The Play billing service, bound as the host would. */
    private void playStore() {
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = BillingServiceStandIn.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", info.serviceInfo.name),
                Robolectric.setupService(BillingServiceStandIn.class).onBind(bind));
    }

    private void enable(boolean isSubscription, String secret) {
        // The installed version "1.00" is on the version list, so the check is on. The public key
        // lets the SDK verify purchase signatures, and isSubscription selects billing over the
        // other app's store page.
        CheckUserSubscription.getInstance().enable(true, "1.00", "", false, SKU, server.getCheckURL(), OTHER_APP,
                true, secret, publicKey(), isSubscription, 1);
    }

    private static String publicKey() {
        return Base64.getEncoder().encodeToString(playKey.getPublic().getEncoded());
    }

    private void initSubscription() throws InterruptedException {
        // The observer's answer arrives asynchronously, so this waits for the first recorded call.
        SubscriptionBase.getInstance(activity).initGoogleSubscription(SKU, publicKey(), true, game.as(InitSubscriptionObserver.class));
        SdkRun.await(() -> !heard.isEmpty());
    }

    private static String purchaseJson(String productId, String token) throws Exception {
        // The purchase time is fixed, and the paid-flow test expects it back as start_time_millis.
        return new JSONObject().put("orderId", "GPA." + token).put("packageName", "com.nordedex.mightyraju3dhero")
                .put("productId", productId).put("purchaseTime", 1500000000000L).put("purchaseToken", token)
                .put("autoRenewing", true).toString();
    }

    /** The test's own call: the store now holds a purchase for SKU, signed with key. */
    private static void givePurchase(String productId, String token, PrivateKey key) throws Exception {
        String json = purchaseJson(productId, token);
        // Signs the UTF-8 bytes of the JSON with SHA1withRSA. The purchase is always stored under
        // SKU, so a purchase whose productId is another SKU still comes back from the store.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        BillingServiceStandIn.givePurchase(SKU, json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    /** Clicks subscribe and delivers the Play purchase screen's result to the activity, as the host does. */
    private void subscribe(Dialog dialog) {
        dialog.findViewById(R.id.subscribe_button).performClick();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent flow = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        shadowOf(activity).callOnActivityResult(request.requestCode, BillingServiceStandIn.resultCode(flow), flow);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        // Only events logged since start are scanned, and only those named
        // nordedex_google_subscription.
        for (FlurryAgent.Event e : FlurryAgent.EVENTS.stream().skip(events).toList()) {
            if (e.name.equals("nordedex_google_subscription")) actions.add(e.params.get("action"));
        }
        return actions;
    }

    private String startedUrl() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started, so a missing launch reads as null.
        return started == null ? null : started.getDataString();
    }

    // the subscription check

    @Test
    public void unpaidUserIsCheckedWithTheServerAndTheStoreAndSeesThePrice() throws Exception {
        playStore();
        BillingServiceStandIn.setSkuPrices(Collections.singletonMap(SKU, "99.00"));
        enable(true, SECRET);
        // userEmail is empty for an unpaid user, so the single call reads "Subscription not Found
        // |".
        NAZARASDK.GoogleSubscription.init(activity, (message, data) -> heard.add(message + " " + data.userEmail + "|"));
        SdkRun.await(() -> !heard.isEmpty());
        assertEquals("[Subscription not Found |]", heard.toString());
        heard.clear();

        initSubscription();
        SubscriptionBase.getInstance(activity).getSkuPrice(price -> heard.add(price));
        SdkRun.await(() -> heard.size() == 2);

        assertEquals("[Failure, 99.00]", heard.toString());
        assertTrue(server.getSubscriptions().isEmpty());
    }

    @Test
    public void aStorePurchaseTheServerLacksIsPostedAndThenTheServerFindsIt() throws Exception {
        playStore();
        // The store holds a signed purchase that the server has not seen yet.
        givePurchase(SKU, "tok-1", playKey.getPrivate());
        enable(true, SECRET);

        initSubscription();
        // Init finds the store purchase, posts it to the server and reports Success.
        assertEquals("[Success]", heard.toString());
        Map<String, String> posted = server.getSubscriptions().get(0);
        assertEquals("tok-1", posted.get("token"));
        assertEquals("device-7", posted.get("device_id"));
        assertEquals(SKU, posted.get("subscription_id"));
        // No email is known, so email_id is posted empty.
        assertEquals("", posted.get("email_id"));

        heard.clear();
        initSubscription();
        assertEquals("[Success]", heard.toString());
        // The second init finds the subscription on the server and does not post it again.
        assertEquals(1, server.getSubscriptions().size());
    }

    @Test
    public void observerHearsFailureWithoutBillingOrWithTheCheckOffAndErrorsCarryNoData() throws Exception {
        enable(true, SECRET);
        // No billing service is bound, so the observer hears Failure.
        initSubscription();
        assertEquals("[Failure]", heard.toString());

        playStore();
        // The first argument turns the check off, so it fails even with billing bound.
        CheckUserSubscription.getInstance().enable(false, "1.00", "", false, SKU, server.getCheckURL(), OTHER_APP, true, SECRET, publicKey(), true, 1);
        heard.clear();
        initSubscription();
        assertEquals("[Failure]", heard.toString());

        enable(true, "wrong-secret");
        heard.clear();
        NAZARASDK.GoogleSubscription.init(activity, (message, data) -> heard.add("data " + data));
        SdkRun.await(() -> !heard.isEmpty());
        // An error answer from the server hands the listener null data.
        assertEquals("[data null]", heard.toString());
    }

    @Test
    public void versionAndDeviceIdListsDecideIsEnabled() {
        CheckUserSubscription check = CheckUserSubscription.getInstance();
        // Each row lists enabled, versions, device ids and the expected isEnabled. The installed
        // "1.00" on the version list enables the check, even with a trailing semicolon; a null
        // version list disables it. dev-7 on the device list enables it even when the check is off
        // or the version is missing, while "device" is not a match for device-7.
        String[][] cases = {
                // enabled, versions, device ids, expected
                {"true", "1.01;1.00", null, "true"}, {"true", "1.00;", "", "true"}, {"true", null, "", "false"},
                {"false", "1.00", "", "false"},
                {"false", "", "other;device-7", "true"}, {"true", "2.00", "device-7", "true"}, {"false", "1.00", "device", "false"},
        };
        for (String[] c : cases) {
            check.enable(Boolean.parseBoolean(c[0]), c[1], c[2], false, SKU, "", OTHER_APP, false, SECRET, "", true, 1);
            // The message names the two lists, so a failing row can be identified.
            assertEquals(String.join(",", String.valueOf(c[1]), String.valueOf(c[2])), Boolean.parseBoolean(c[3]), check.isEnabled());
        }
    }

    /** The billing service bound, the feature on and the server checked for an unpaid user. */
    private void unpaidUserChecked() throws Exception {
        playStore();
        enable(true, SECRET);
        initSubscription();
        // The init's Failure is cleared, so later assertions see only the dialog's calls.
        heard.clear();
    }

    private Dialog showDialog() {
        CheckUserSubscription.getInstance().showDialog(activity, "99.00", dialogs);
        return ShadowDialog.getLatestDialog();
    }

    // the subscription dialogs

    @Test
    public void subscribeDialogShowsTheGameImageAndPriceAndAnUnpaidFlowEndsWithoutPurchase() throws Exception {
        unpaidUserChecked();

        Dialog dialog = showDialog();
        assertTrue(dialog.isShowing());
        ImageView image = dialog.findViewById(R.id.subscribe_ip_imageView);
        // In portrait the dialog shows the portrait image variant.
        assertEquals(R.drawable.bheem_subscribe_mr3dh, shadowOf(image.getDrawable()).getCreatedFromResId());
        // "99.00" is shown as "99", the part before the dot.
        assertEquals("99", ((TextView) dialog.findViewById(R.id.subscribe_price_value_textView)).getText().toString());

        subscribe(dialog);
        // With no purchase in the store, the flow ends with the dialog still open and nothing
        // heard.
        assertTrue(dialog.isShowing());
        assertEquals("[]", heard.toString());

        dialog.findViewById(R.id.subscribe_close_imageView).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[Error Close button press]", heard.toString());
        // Showing and closing each log an action, in that order.
        assertEquals("[SUBSCRIPTION_DIALOG_SHOWN_SUCCESS, CLOSE_BUTTON_PRESSED]", actions().toString());
        assertTrue(server.getSubscriptions().isEmpty());
    }

    @Test
    public void aPaidFlowPostsThePurchaseWithTheReferrerUtmAndClosesTheDialogAlsoWhenDuplicate() throws Exception {
        // The referrer "utm_source=abcd1234" is later posted as utm_source "abcd" and nz_id
        // "1234".
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=abcd1234&utm_medium=cpc"));
        unpaidUserChecked();
        givePurchase(SKU, "tok-2", playKey.getPrivate());

        // The same purchase goes through twice: the first run adds it, the second is reported as a
        // duplicate; both close the dialog with a Success call.
        for (String outcome : new String[]{"Subscription details added", "Duplicate subscription details added"}) {
            Dialog dialog = showDialog();
            subscribe(dialog);
            SdkRun.await(() -> !dialog.isShowing());
            assertEquals("Success " + outcome, heard.remove(0));
        }
        Map<String, String> posted = server.getSubscriptions().get(0);
        assertEquals("abcd", posted.get("utm_source"));
        assertEquals("1234", posted.get("nz_id"));
        assertEquals("1500000000000", posted.get("start_time_millis"));
        // The duplicate was not stored a second time.
        assertEquals(1, server.getSubscriptions().size());
        assertTrue(actions().containsAll(List.of("SUBSCRIPTION_SUCCESS", "SUBSCRIPTION_ADDED_SUCCESS", "DUPLICATE_SUBSCRIPTION_ADDED")));
    }

    @Test
    public void aPurchaseWithABadSignatureOrAnotherSkuIsNoSuccess() throws Exception {
        unpaidUserChecked();
        Dialog dialog = showDialog();

        // Signed with a fresh key, the purchase fails the signature check against playKey's public
        // half.
        givePurchase(SKU, "tok-3", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
        subscribe(dialog);
        // Correctly signed, but its productId is not SKU, so it is not a success either.
        givePurchase("mr3dh_monthly", "tok-4", playKey.getPrivate());
        subscribe(dialog);

        assertTrue(dialog.isShowing());
        assertEquals("[]", heard.toString());
        assertFalse(actions().contains("SUBSCRIPTION_SUCCESS"));
    }

    @Test
    @Config(qualifiers = "land")
    public void withoutSubscriptionsSubscribeOpensTheOtherAppsStorePageAndBackIsLogged() {
        // With isSubscription false, subscribe opens the other app's store page instead of
        // billing; the land qualifier selects the landscape image.
        enable(false, SECRET);
        CheckUserSubscription.getInstance().showDialog(activity, "", dialogs);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = dialog.findViewById(R.id.subscribe_ip_imageView);
        assertEquals(R.drawable.bheem_subscribe_mr3dh_land, shadowOf(image.getDrawable()).getCreatedFromResId());

        dialog.findViewById(R.id.subscribe_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(STORE_PAGE, startedUrl());

        CheckUserSubscription.getInstance().showDialog(activity, "", dialogs);
        ShadowDialog.getLatestDialog().onBackPressed();
        // Idling runs the work that the back press posted.
        SdkRun.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[Error Close button press]", heard.toString());
        // The last action logged is the back press.
        assertEquals("BACK_BUTTON_PRESSED", actions().get(actions().size() - 1));
    }

    @Test
    public void aPriceWithoutADotIsShownWholeAndAnEmptyOneKeepsTheLayoutText() {
        enable(true, SECRET);
        // "99" has no dot and is shown whole; "" leaves the layout's own text, which is empty
        // here.
        String[][] cases = {{"99", "99"}, {"", ""}};
        for (String[] c : cases) {
            CheckUserSubscription.getInstance().showDialog(activity, c[0], dialogs);
            TextView price = ShadowDialog.getLatestDialog().findViewById(R.id.subscribe_price_value_textView);
            assertEquals(c[1], price.getText().toString());
        }
    }

    @Test
    public void congratulationsDialogOpensTheOtherAppOrItsStorePageAndLogsItsButtons() {
        enable(true, SECRET);
        CheckUserSubscription.getInstance().showCongratulationsDialog(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.bheem_congratulations_download_button).performClick();
        assertFalse(dialog.isShowing());
        // The other app is not installed, so download opens its store page.
        assertEquals(STORE_PAGE, startedUrl());

        PackageInfo other = new PackageInfo();
        other.packageName = OTHER_APP;
        shadowOf(app.getPackageManager()).installPackage(other);
        ComponentName main = new ComponentName(OTHER_APP, OTHER_APP + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // With the package installed and a launcher activity registered, the download button
        // launches that activity instead.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        CheckUserSubscription.getInstance().showCongratulationsDialog(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.bheem_congratulations_download_button).performClick();
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        CheckUserSubscription.getInstance().showCongratulationsDialog(activity);
        ShadowDialog.getLatestDialog().findViewById(R.id.bheem_congratulations_close_imageView).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Each showing logs a shown action followed by its button's action, across all three
        // showings.
        assertEquals("[CONGRATULATIONS_DIALOG_SHOWN_SUCCESS, CONGRATS_DOWNLOAD_BUTTON_PRESSED, CONGRATULATIONS_DIALOG_SHOWN_SUCCESS, "
                + "CONGRATS_DOWNLOAD_BUTTON_PRESSED, CONGRATULATIONS_DIALOG_SHOWN_SUCCESS, CONGRATS_CLOSE_BUTTON_PRESSED]", actions().toString());
    }

    @Test
    public void postedUtmFallsBackWithoutAReferrerOrWithAShortSource() throws Exception {
        enable(true, SECRET);
        // Posts directly, with no install referrer received yet.
        new AddUserDetailsSubscription(activity, new Purchase(purchaseJson(SKU, "tok-5")), heard::add);
        SdkRun.await(() -> !heard.isEmpty());
        // A source of only two characters, "ab", takes a different branch from the long one in the
        // paid-flow test.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ab"));
        SdkRun.idle();
        new AddUserDetailsSubscription(activity, new Purchase(purchaseJson(SKU, "tok-6")), heard::add);
        SdkRun.await(() -> heard.size() == 2);

        assertEquals("[Added Successfully!, Added Successfully!]", heard.toString());
        // With no referrer, both fields are posted as the string "null".
        assertEquals("null", server.getSubscriptions().get(0).get("utm_source"));
        assertEquals("null", server.getSubscriptions().get(0).get("nz_id"));
        assertEquals("google_play_null", server.getSubscriptions().get(1).get("utm_source"));
        // With the short source, utm_source is posted as "google_play_null" and nz_id as a
        // 13-digit number.
        assertTrue(server.getSubscriptions().get(1).get("nz_id").matches("\\d{13}"));
    }
}
