/*
 * Asks the user for fine location permission from an activity, at most once per process.
 * requestPermissionAsk checks each wanted permission, and if any is not granted it asks the system
 * with request code MY_PERMISSIONS_REQUEST_LOCATION, then sets a static flag so that later calls
 * return at once. The result callback only reads the first grant result and takes no further
 * action.
 */
package se.vallara.YRWidgetLibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class AskPermissions extends ActivityCompat
        implements ActivityCompat.OnRequestPermissionsResultCallback {
    @SuppressWarnings("unused")
    private final static String LOG_TAG = "YR Widget";
    public final static int MY_PERMISSIONS_REQUEST_LOCATION=1;
    private static Boolean debug = false;
    /**
     * Starts false because debug is false; only the request below sets it to true, so a refused
     * request is not asked again until the process restarts.
     */
    private static Boolean haveAsked = debug;

    public static void requestPermissionAsk(Context context)
    {
        if (haveAsked)
            return;
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException before anything is checked.
        Activity myActivity = (Activity) context;

        if (debug)
            Log.d(LOG_TAG, "AskPermissions: requestPermissionAsk: " );

        String[] wantedPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
        };
        boolean wantPermissionRequest = false;

        // Stops at the first permission that is not granted, because one missing permission is
        // enough to request the whole array.
        for (String permission : wantedPermissions) {
            int checkPermission = ContextCompat.checkSelfPermission(context, permission);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                if (debug)
                    Log.d(LOG_TAG, "AskPermissions: requestPermissionAsk: " + permission);
                wantPermissionRequest = true;
                break;
            }
        }

        if (wantPermissionRequest)
        {
            if (debug)
                Log.d(LOG_TAG, "AskPermissions: requestPermissionAsk: requestPermission");

            ActivityCompat.requestPermissions(
                    myActivity,
                    wantedPermissions,
                    MY_PERMISSIONS_REQUEST_LOCATION);
            haveAsked = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (debug)
            Log.d(LOG_TAG, "AskPermissions: onRequestPermissionsResults");
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                if (grantResults.length > 0) {
                    int permissionCheck = grantResults[0];
                 }
                return;
            }
        }
    }
}
