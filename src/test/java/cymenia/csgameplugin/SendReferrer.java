/*
 * Plays the sender's side once by hand: reads the status, broadcasts the -Dreferrer value, drains
 * the main looper so the receiver has run, then prints everything the plug-in kept. It asserts
 * nothing, so it shows output rather than passing or failing on content.
 */
package cymenia.csgameplugin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.FileInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: plays the Play Store's part in the Robolectric host, sending the referrer given as
 * -Dreferrer=... in an INSTALL_REFERRER broadcast, and prints what the plug-in kept of it.
 */
@RunWith(RobolectricTestRunner.class)
public class SendReferrer {

    @Test
    public void send() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Printed before sending, so it can be compared with the status after the receiver has
        // run.
        System.out.println("status before: " + InstallReferrerReceiver.getStatus());
        context.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", System.getProperty("referrer")));
        // Delivery is queued on the main looper; without idling, the lines below would print the
        // state from before the broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("referrer: " + InstallReferrerReceiver.getReferrer());
        System.out.println("status after: " + InstallReferrerReceiver.getStatus());
        // Each constant is looked up through getReferrerComponent, so a key the referrer lacked
        // prints whatever that method returns for it.
        for (String key : new String[] {InstallReferrerReceiver.UTM_CAMPAIGN, InstallReferrerReceiver.UTM_SOURCE,
                InstallReferrerReceiver.UTM_MEDIUM, InstallReferrerReceiver.UTM_TERM,
                InstallReferrerReceiver.UTM_CONTENT, InstallReferrerReceiver.REFERRER}) {
            System.out.println(key + ": " + InstallReferrerReceiver.getReferrerComponent(context, key));
        }
        // openFileInput throws if the receiver never wrote the file, so a missing file ends the
        // run here.
        try (FileInputStream in = context.openFileInput("install_referrer.txt")) {
            System.out.println("install_referrer.txt: " + new String(in.readAllBytes()));
        }
    }
}
