// Stand-in for Google Analytics' campaign receiver, which no registry here serves. It only keeps
// the referrer it is handed, so a run can see that InstallReferrerReceiver passed the intent on.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    public static String referrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        referrer = intent.getStringExtra("referrer");
    }
}
