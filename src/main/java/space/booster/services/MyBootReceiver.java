/*
 * Starts CleanerService for any broadcast this receiver gets, with the string extra withNotif set
 * to "1"; the intent's action is not checked.
 */
package space.booster.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MyBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d("MyBootReceiver", "withNotif");

        /***** For start Service  ****/
        Intent myIntent = new Intent(context, CleanerService.class);
        myIntent.putExtra("withNotif", "1");
        context.startService(myIntent);
    }

}
