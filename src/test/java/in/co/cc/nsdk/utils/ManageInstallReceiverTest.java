package in.co.cc.nsdk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.adgyde.android.InstallReceiver;

import in.co.cc.nsdk.NAZARASDK;
import in.co.cc.nsdk.NordedexUnityActivity;
import in.co.cc.nsdk.SdkRun;
import in.co.cc.nsdk.acquisition.AcquisitionListener;
import in.co.cc.nsdk.acquisition.ManageAcquisition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Play Store's install-referrer broadcast is kept as UTM data, handed to AdGyde and told to
 * the game.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageInstallReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SdkRun.Heard game = new SdkRun.Heard();

    private void broadcastReferrer(String referrer) {
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER");
        // A null referrer leaves the extra out entirely, so the intent carries no referrer at all.
        if (referrer != null) intent.putExtra("referrer", referrer);
        app.sendBroadcast(intent);
        // Robolectric queues broadcasts on the main looper, so without idling it the assertions
        // would run before any receiver.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void listen() {
        ManageAcquisition.getInstance().init(game.as(AcquisitionListener.class));
    }

    @Test
    public void anInstallReferrerIsKeptHandedToAdGydeAndToldToTheGame() {
        Robolectric.buildActivity(NordedexUnityActivity.class).create().start().resume();
        listen();
        String referrer = "utm_source=abcd1234&utm_medium=cpc";

        broadcastReferrer(referrer);

        assertEquals("abcd1234", ManageInstallReceiver.getInstance().getUTMData(app, "utm_source"));
        // REFERRERS is static and never cleared here, so only its last entry belongs to this
        // broadcast.
        assertEquals(referrer, InstallReceiver.REFERRERS.get(InstallReceiver.REFERRERS.size() - 1));
        assertEquals("[installTracking]", game.calls.toString());
        assertEquals("cpc", SdkRun.lastEvent("install_referrer").get("utm_medium"));

        NAZARASDK.sdkInstallReferrer();

        assertEquals(referrer, SdkRun.lastEvent("sdk_install_referrer").get("referrer"));
    }

    @Test
    public void theReferrerIsSplitIntoUtmPairsAndOneWithoutAReferrerIsIgnored() {
        listen();
        // This is a baseline size, since earlier broadcasts may already sit in the static list.
        int handedToAdGyde = InstallReceiver.REFERRERS.size();

        broadcastReferrer(null);

        assertEquals(handedToAdGyde, InstallReceiver.REFERRERS.size());
        assertEquals("[]", game.calls.toString());
        assertNull(ManageInstallReceiver.getInstance().getUTMData(app, "referrer"));

        // Decoded, this reads utm_source=nz01xyz&utm_content=a=b&stray. The value of utm_content
        // keeps its second '=', and the pair with no '=' yields no key.
        broadcastReferrer("utm_source%3Dnz01xyz%26utm_content%3Da%3Db%26stray");

        ManageInstallReceiver receiver = ManageInstallReceiver.getInstance();
        assertEquals("nz01xyz", receiver.getUTMData(app, "utm_source"));
        assertEquals("a=b", receiver.getUTMData(app, "utm_content"));
        assertNull(receiver.getUTMData(app, "stray"));
        assertEquals("[installTracking]", game.calls.toString());
    }
}
