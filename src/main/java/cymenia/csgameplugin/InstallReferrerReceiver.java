/*
 * Handles the install referrer broadcast by keeping the referrer string in static fields and
 * storing it twice: as raw text in a private file, and parsed as a query string into private
 * shared preferences, as the five UTM keys plus the whole referrer. It then hands the same intent
 * to each of three analytics receiver classes loaded by name, and sets the initialized flag when
 * any of them runs. Static getters expose the last referrer, a status string and stored
 * components.
 */
package cymenia.csgameplugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class InstallReferrerReceiver extends BroadcastReceiver {

  public final static String REFERRER_SHARED_PREFERENCES = "install_referrer";
  public final static String UTM_CAMPAIGN = "utm_campaign";
  public final static String UTM_SOURCE = "utm_source";
  public final static String UTM_MEDIUM = "utm_medium";
  public final static String UTM_TERM = "utm_term";
  public final static String UTM_CONTENT = "utm_content";
  public final static String REFERRER = "referrer";
  /**
   * These static fields are shared by all instances and live only as long as the process, while
   * the stored copies persist.
   */
  private static String referrer = "";
  private static Boolean analyticsInitialized = false;
  private static Boolean receiveCalled = false;

  private final static String[] utmKeys = {UTM_CAMPAIGN, UTM_SOURCE, UTM_MEDIUM, UTM_TERM, UTM_CONTENT};

  public static String getReferrer(){
      return referrer;
  }
  public static String getStatus(){
      // The initialized flag takes precedence over receiveCalled, so if no analytics class loads
      // after a broadcast, the result is "ReceiveCalled".
      return analyticsInitialized ? "AnalyticsInitialized" : (receiveCalled ? "ReceiveCalled" : "None");
  }
  public static String getReferrerComponent(Context context, String component){
      SharedPreferences settings = context.getSharedPreferences(REFERRER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
      if(component != null){
          // Returns null for a key that was never stored; only the UTM keys and "referrer" are
          // ever written.
          return settings.getString(component, null);
      } else {
          return null;
      }

  }

  public void onReceive (Context context, Intent intent) {
    // Set first, so the status reports the broadcast even if storing or forwarding fails.
    receiveCalled = true;
    referrer = intent.getStringExtra ("referrer");
    saveReferrerToFile(context, referrer);
    saveReferrerToSharedPreferences(context, referrer);

    // Each class name is tried on its own, so a missing class does not stop the others.
    rebroadcastAnalytics("com.google.analytics.tracking.android.CampaignTrackingReceiver", context, intent);
    rebroadcastAnalytics("com.google.android.apps.analytics.AnalyticsReceiver", context, intent);
    rebroadcastAnalytics("com.google.android.gms.analytics.CampaignTrackingReceiver", context, intent);
  }

  private void rebroadcastAnalytics(String analyticsReceiveClassName, Context context, Intent intent){
      try {
          Class<?> clazz = Class.forName(analyticsReceiveClassName);
          BroadcastReceiver analyticsReceiver = (BroadcastReceiver) clazz.newInstance();
          analyticsReceiver.onReceive(context, intent);
          // Reached only if the class loads, instantiates and its onReceive returns without
          // throwing.
          analyticsInitialized = true;
      } catch (Exception e) {
          // receiver class not available in this build
      }
  }

  private static void saveReferrerToFile(Context context, String referrer){
      try (FileOutputStream fileOutput =
                  context.openFileOutput(REFERRER_SHARED_PREFERENCES + ".txt", Context.MODE_PRIVATE)) {
          // Private mode replaces earlier contents; any exception, including one from a null
          // referrer, is ignored.
          fileOutput.write(referrer.getBytes());

      } catch(Exception ex){

      }
  }

  private static void saveReferrerToSharedPreferences(Context context, String referrer){
      try {
          Map<String, String> getParams = getHashMapFromQuery(referrer);

          SharedPreferences settings = context.getSharedPreferences(REFERRER_SHARED_PREFERENCES, Context.MODE_PRIVATE);
          SharedPreferences.Editor editor = settings.edit();
          // Keys absent from this referrer are not cleared, so values from an earlier broadcast
          // remain.
          for (String key : utmKeys) {
              String value = getParams.get(key);
              if (value != null) {
                  editor.putString(key, value);
              }
          }
          editor.putString(REFERRER, referrer);
          // commit writes synchronously, so the values are stored before the analytics receivers
          // run.
          editor.commit();
      } catch (UnsupportedEncodingException e) {
          // When this happens, none of the parsed keys are saved.
          Log.e("InstallReferrerReceiver Error", e.getMessage());
      }
  }

    public static Map<String, String> getHashMapFromQuery(String query) throws UnsupportedEncodingException {
          Map<String, String> query_pairs = new LinkedHashMap<String, String>();

          // Example: "utm_source=a%20b&x&utm_source=c" gives {utm_source=c}, because "x" has no
          // '=' and a later duplicate replaces the earlier value. An empty query gives an empty
          // map, and so does a null query (a broadcast with no referrer).
          if (query == null) {
              return query_pairs;
          }
          String[] pairs = query.split("&");
          for (String pair : pairs) {
              // The first '=' splits the pair, so "k=a=b" gives key "k" with value "a=b".
              int idx = pair.indexOf("=");
              // skip fragments that are not key=value pairs
              if (idx < 0) {
                  continue;
              }
              try {
                  // URLDecoder also turns '+' into a space, so "utm_term=a+b" stores "a b".
                  query_pairs.put(URLDecoder.decode(pair.substring(0, idx), "UTF-8"), URLDecoder.decode(pair.substring(idx + 1), "UTF-8"));
              } catch (IllegalArgumentException e) {
                  // skip pairs with a malformed percent escape, such as "k=100%"
              }
          }
          return query_pairs;
    }
}
