/*
 * Robolectric tests that fire a real INSTALL_REFERRER broadcast at InstallReferrerReceiver and
 * check what it keeps: the raw referrer in memory and in install_referrer.txt, each decoded utm
 * value looked up by key, the intent passed on to CampaignTrackingReceiver, and the status string.
 * A second test pins down how getHashMapFromQuery splits and decodes a query.
 */
package cymenia.csgameplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.io.FileInputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallReferrerReceiverTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void broadcast(String referrer) {
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        // sendBroadcast only queues delivery on the main looper, so idling it runs onReceive now;
        // without this the asserts would read the old state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String stored(String key) {
        return InstallReferrerReceiver.getReferrerComponent(context, key);
    }

    @Test
    public void broadcastKeepsReferrerAndHandsItOn() throws Exception {
        String first = "utm_source=google&utm_medium=cpc&utm_campaign=spring%20sale";
        broadcast(first);

        assertEquals(first, InstallReferrerReceiver.getReferrer());
        try (FileInputStream in = context.openFileInput("install_referrer.txt")) {
            assertEquals(first, new String(in.readAllBytes()));
        }
        assertEquals("google", stored("utm_source"));
        assertEquals("cpc", stored("utm_medium"));
        assertEquals("spring sale", stored("utm_campaign"));
        assertEquals(first, stored("referrer"));
        assertEquals(first, CampaignTrackingReceiver.referrer);
        assertEquals("AnalyticsInitialized", InstallReferrerReceiver.getStatus());

        // "100%" is a broken escape, and the asserts expect "cpc" to stay while utm_source moves
        // to "bing".
        broadcast("utm_source=bing&utm_medium=100%");
        assertEquals("bing", stored("utm_source"));
        assertEquals("cpc", stored("utm_medium"));
        assertEquals("spring sale", stored("utm_campaign"));
        // A null key gives null rather than throwing.
        assertNull(stored(null));

        // No referrer extra: the receiver being handed the intent gets null, and the stored values
        // stay as they were.
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(CampaignTrackingReceiver.referrer);
        assertEquals("bing", stored("utm_source"));
    }

    @Test
    public void queryRules() throws Exception {
        // The later duplicate wins ("c" over "a b"), and "x", which has no '=', is dropped.
        assertEquals(Map.of("utm_source", "c"), InstallReferrerReceiver.getHashMapFromQuery("utm_source=a%20b&x&utm_source=c"));
        // Keys are decoded as well as values, and '+' becomes a space.
        assertEquals(Map.of("utm term", "a b"), InstallReferrerReceiver.getHashMapFromQuery("utm%20term=a+b"));
        // Only the first '=' splits, so "a=b" stays whole; a bare "e=" keeps an empty value.
        assertEquals(Map.of("k", "a=b", "e", ""), InstallReferrerReceiver.getHashMapFromQuery("k=a=b&e="));
        assertTrue(InstallReferrerReceiver.getHashMapFromQuery("").isEmpty());
    }
}
