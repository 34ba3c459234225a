/*
 * React Native host activity that releases the audio and Bluetooth helpers when destroyed and
 * turns incoming Firebase dynamic links into a local "DEEP_LINK_COME" broadcast carrying a tag id.
 * The broadcast goes through LocalBroadcastManager, so only receivers registered in this app
 * process see it.
 */
package com.ixreno.nerlos;

import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixreno.nerlos.audio.AudioHelper;
import com.ixreno.nerlos.ble.BLEHelper;
import com.facebook.react.ReactActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

public class MainActivity extends ReactActivity {
 @Override
  protected void onDestroy() {
    super.onDestroy();
    // Stops audio with the application context, which outlives this destroyed activity.
    AudioHelper.INSTANCE.stop(getApplicationContext());
    BLEHelper.INSTANCE.close();
  }

   @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    FirebaseDynamicLinks.getInstance()
            .getDynamicLink(intent)
            .addOnSuccessListener(new OnSuccessListener<PendingDynamicLinkData>() {
              @Override
              public void onSuccess(PendingDynamicLinkData data) {
                if (data == null) {
                  return;
                }
                Uri deepLink = data.getLink();
                if (deepLink != null) {
                  // Takes the text after the last "tagId=", e.g. ".../open?tagId=AB12" gives
                  // "AB12"; with no "tagId=" the whole link string is sent.
                  String[] str =deepLink.toString().split("tagId=");
                  String deviceID = str[str.length-1];
                  Intent intent = new Intent("DEEP_LINK_COME");
                  intent.putExtra("ID",deviceID);
                  LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
                }
              }
            });
  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "iTag";
  }
}
