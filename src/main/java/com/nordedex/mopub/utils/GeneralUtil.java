/*
 * Static helpers for an Android app: runtime permission checks and requests, a prompt to open the
 * app's settings, version and install checks, resource lookup by name, store links, random numbers
 * and two selection sorts. The permission path starts at askPermission, which records the activity
 * and observer in static fields. When every permission is already granted it tells the observer
 * true at once; otherwise it hands off to requestPermission. That method collects the missing
 * permissions and, depending on the flag set by setPermissionDialog, shows an explanatory dialog
 * first or asks the system straight away. The system's answer goes to the activity's own
 * onRequestPermissionsResult with PERMISSIONS_REQUEST_CODE.
 */
package com.nordedex.mopub.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;

import com.nordedex.mopub.observers.AskPermissionObserver;

import java.util.ArrayList;
import java.util.Random;

public class GeneralUtil {

    /**
     * Request code sent with every permission request in this class, so the activity's result
     * handler can recognise the answer.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 125;

    /**
     * Default list used by the two-argument askPermission; it is public and not final, so a caller
     * can replace it before asking.
     */
    public static String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION};


    public static int getAppVersion(Context context) {
        try {
            // Returns the installed versionCode; any failure of the lookup yields
            // Integer.MIN_VALUE, which callers can test for.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Throwable e) {
        }
        return Integer.MIN_VALUE;
    }


    /**
     * Shows a message with an option to open the app's settings page.
     */

    public static void showAlertDialog(final Activity activity, String pMessage) {
        final android.app.AlertDialog.Builder dialogBuilder = new android.app.AlertDialog.Builder(activity);
        dialogBuilder.setMessage(pMessage);
        // Not cancelable, so the user has to pick Yes or No.
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // The "package:" URI points the settings screen at this app's own details page.
                intent.setData(Uri.parse("package:" + activity.getPackageName()));
                // NEW_TASK together with NO_HISTORY and EXCLUDE_FROM_RECENTS opens settings in its
                // own task, which leaves no back-stack entry and no recents card.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                activity.startActivity(intent);
            }
        });
        dialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog settingsDialog = dialogBuilder.create();
        // The dialog is built either way but is shown only while the activity is not finishing.
        if (!activity.isFinishing()) {
            settingsDialog.show();
        }
    }

    /**
     * Activity from the last askPermission call (or the first hasAllPermissionGranted call);
     * requestPermission and the one-argument rationale helper read it.
     */
    private static Activity mActivity;
    /**
     * Shared between showPermissionsDialog and the Runnable it posts, which calls create on it
     * later, on the UI thread.
     */
    private static AlertDialog.Builder builder;
    /**
     * Observer from the last askPermission call; this class calls it only on the path where
     * everything is already granted.
     */
    public static AskPermissionObserver externalObserver;

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermission(int requestCode, String[] permissions) {
        try {
            NSDKUtils.log("e", "===== askPermission 6666");
            ArrayList<String> notGrantedPermissions = new ArrayList<>();

            // Keeps only the permissions not yet granted, so the request asks for just those; for
            // example, with storage granted and audio denied, only audio is asked for.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (ContextCompat.checkSelfPermission(mActivity, permissions[i]) !=
                        PackageManager.PERMISSION_GRANTED) {
                    notGrantedPermissions.add(permission);
                    NSDKUtils.log("e", "===== permission not granted " + permission);
                }
            }

            NSDKUtils.log("e", "===== askPermission 7777");
            String[] askedPermissions = notGrantedPermissions.toArray(new String[notGrantedPermissions.size()]);

            if (askedPermissions.length > 0 && (mActivity instanceof Activity)) {
                NSDKUtils.log("e", "===== askPermission 8888");
                NSDKUtils.log("e", "===== askPermission 8888");
                // Chooses between explaining first (the dialog's OK button then sends the request)
                // and asking straight away.
                if (permissionDailog) {
                    NSDKUtils.log("e", "===== askPermission 9999");
                    showPermissionsDialog(mActivity, askedPermissions);
                } else {
                    NSDKUtils.log("e", "===== askPermission 1010");
                    // requestPermissions exists from API 23; askPermission reaches this point only
                    // when buildVersionCheck is true, because below that hasAllPermissionGranted
                    // returns true.
                    mActivity.requestPermissions(askedPermissions, PERMISSIONS_REQUEST_CODE);
                }
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed: no request is made and the observer is not
            // told.
            NSDKUtils.log("e", "===== askPermission 1313");
            e.printStackTrace();
        }
    }


    //============= GoTo Setting page of App =============
    public static void openAppSetting(Activity activity) {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
        intent.setData(uri);
        activity.startActivity(intent);
    }
    //====================================================


    //============= Method to ask single permission =============
    public static void askPermission(Activity activity, AskPermissionObserver externalObserver, String androidPermission) {
        // Wraps the single permission in an array, so the outcome reaches the observer the same
        // way as for a list.
        askPermission(activity, externalObserver, new String[]{androidPermission});
    }
    //====================================================


    //============= Method to ask all defined permission =============
    public static void askPermission(Activity activity, AskPermissionObserver externalObserver) {
        NSDKUtils.log("e", "===== askPermission 2222");
        // Asks for the class-wide permissions array.
        askPermission(activity, externalObserver, permissions);
    }

    //====================================================

    //============= Method to ask permission array =============
    public static void askPermission(Activity activity, AskPermissionObserver externalObserver, String[] androidPermissions) {
        try {
            // Stored before the check, so the later static calls (requestPermission and the
            // rationale helper) use this activity and observer.
            GeneralUtil.mActivity = activity;
            GeneralUtil.externalObserver = externalObserver;
            NSDKUtils.log("e", "===== askPermission 3333");

            // Below API 23 this is always true, so the observer hears true at once and no request
            // is made.
            if (hasAllPermissionGranted(mActivity, androidPermissions)) {
                NSDKUtils.log("e", "===== All permissions are granted - askPermission 4444");
                // A null observer makes this call throw, and the catch below prints that.
                GeneralUtil.externalObserver.onAskPermission(true);

            } else {
                NSDKUtils.log("e", "===== All permissions NOT granted - askPermission 5555");
                requestPermission(PERMISSIONS_REQUEST_CODE, androidPermissions);
            }

        } catch (Exception e) {
            NSDKUtils.log("e", "===== askPermission 1414");
            e.printStackTrace();
        }
    }
    //====================================================


    //============= Dialog/Popup Showing permission of app on demand =============
    @TargetApi(Build.VERSION_CODES.M)
    public static void showPermissionsDialog(final Activity context, final String[] permissions) {
        // A null or empty list shows nothing.
        if (permissions != null && permissions.length > 0) {
            builder = new AlertDialog.Builder(context);
            builder.setTitle("PERMISSIONS");
            builder.setCancelable(false);
            StringBuilder contentMessage = new StringBuilder();
            contentMessage.append("Thank you for installing!");
            contentMessage.append("\n");
            contentMessage.append("\n");
            contentMessage.append("This game is Ad Supported and Ad revenue helps us build and sustain good games for you!");
            contentMessage.append("\n");
            contentMessage.append("\n");
            // A bullet is added only for a permission that is still missing; storage is judged by
            // WRITE_EXTERNAL_STORAGE and location by ACCESS_FINE_LOCATION, and the other two
            // listed permissions get no bullet of their own.
            if (!hasPermissionGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                contentMessage.append("\u2022" + " ").append("External Storage : To serve you rewarded ads to earn fuel/coins/boosters/life");
                contentMessage.append("\n");
            }

            if (!hasPermissionGranted(context, Manifest.permission.RECORD_AUDIO)) {
                contentMessage.append("\u2022" + " ").append("Record Audio : the app needs microphone access to analyze offline TV viewing habits, to serve fewer but more relevant advertising");
                contentMessage.append("\n");
            }

            if (!hasPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                contentMessage.append("\u2022" + " ").append("Device Location : To serve you location specific orders/ads");
                contentMessage.append("\n");
            }

            contentMessage.append("\n");
            contentMessage.append("For more information, please read the Play Store Description.");
            contentMessage.append("\n");
            contentMessage.append("\n");

            builder.setMessage(contentMessage.toString());
            // The dialog has no negative button and cannot be cancelled, so OK is the only way
            // out, and it requests exactly the array passed in.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try {
                        if (context instanceof Activity) {
                            context.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Creating and showing the dialog are posted to the UI thread; if the activity is
            // already finishing, nothing appears and no request follows.
            if (!context.isFinishing()) {
                context.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        AlertDialog alert = builder.create();
                        alert.show();
                    }

                });
            }
        }

    }
    //====================================================


    //============= Check if a specific permission is granted or not ============
    public static boolean hasPermissionGranted(Context context, String permission) {
        // On API 22 and lower this always returns true, since permissions there are granted at
        // install.
        if (buildVersionCheck()) {
            return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
        }
        return true;

    }
    //====================================================


    //============= Check if all defined permissions are granted or not ============
    public static boolean hasAllPermissionGranted(Activity context, String[] androidPermissions) {

        // Records the activity only when none is stored yet; an earlier activity is kept and used
        // for the checks below, even when a different one is passed in.
        if (GeneralUtil.mActivity == null) {
            GeneralUtil.mActivity = context;
        }

        if (buildVersionCheck()) {

            // Counts the granted entries and compares that count with the array length, so every
            // entry must be granted; an empty array gives 0 == 0 and counts as all granted.
            ArrayList<String> grantedPermissions = new ArrayList<>();

            for (int i = 0; i < androidPermissions.length; i++) {
                if (hasPermissionGranted(mActivity, androidPermissions[i])) {
                    grantedPermissions.add("true");
                }
            }

            return grantedPermissions.size() == androidPermissions.length;

        }
        return true;
    }
    //====================================================


    @TargetApi(Build.VERSION_CODES.M)
    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        // Both rationale helpers need API 23; the second one asks through the activity stored by
        // the last askPermission.
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static boolean shouldShowRequestPermissionRationale(String permission) {
        return mActivity.shouldShowRequestPermissionRationale(permission);
    }

    /**
     * Read by requestPermission; it is false by default, which skips the explanatory dialog.
     */
    public static boolean permissionDailog;

    public static void setPermissionDialog(boolean enable) {

        permissionDailog = enable;

    }

    //Common auxiliary methods

    public static boolean buildVersionCheck() {
        // LOLLIPOP_MR1 is API 22, so true means API 23 or later, where permissions are granted at
        // run time.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            return true;
        }
        return false;
    }

    private static void swap(ArrayList<String> unsortedArray, final int index, final int otherIndex) {
        // Entries are parsed as ints and written back in decimal form, so "007" comes back as "7";
        // a non-numeric entry throws NumberFormatException.
        int tempValue = Integer.parseInt(unsortedArray.get(index));
        unsortedArray.set(index, String.valueOf(Integer.parseInt(unsortedArray.get(otherIndex))));
        unsortedArray.set(otherIndex, String.valueOf(tempValue));
    }

    /**
     * Selection sort in place by numeric value, returning the same list; ["10","9","2"] picks "2"
     * at index 2 and swaps it with index 0, giving ["2","9","10"], and the next pass finds "9"
     * already smallest.
     */
    public static ArrayList<String> doSort(ArrayList<String> arr) {
        for (int i = 0; i < arr.size(); i++) {

            int minIndex = i;

            for (int j = i + 1; j < arr.size(); j++) {
                if (Integer.parseInt(arr.get(j)) <
                        Integer.parseInt(arr.get(minIndex))) {
                    minIndex = j;
                }
            }
            swap(arr, i, minIndex);
        }
        return arr;
    }

    /**
     * The same selection sort for Long values; each comparison unboxes, so a null element throws
     * NullPointerException.
     */
    public static ArrayList<Long> doSortLongValues(ArrayList<Long> arr) {
        for (int i = 0; i < arr.size(); i++) {

            int minIndex = i;

            for (int j = i + 1; j < arr.size(); j++) {
                if (arr.get(j) < arr.get(minIndex)) {
                    minIndex = j;
                }
            }
            swapLongValues(arr, i, minIndex);
        }
        return arr;
    }

    private static void swapLongValues(ArrayList<Long> unsortedArray, final int index, final int otherIndex) {
        long tempValue = unsortedArray.get(index);
        unsortedArray.set(index, unsortedArray.get(otherIndex));
        unsortedArray.set(otherIndex, tempValue);
    }

    public static int randomNumber() {
        Random rand = new Random();
        // Yields 0 to 99 inclusive, using a new Random on each call.
        return rand.nextInt(100);
    }

    public static int getRandomInt(int min, int max) {
        Random random = new Random();
        // Inclusive at both ends: min 3 and max 5 gives nextInt(3) + 3, one of 3, 4 or 5; when max
        // is below min the bound is zero or negative and nextInt throws IllegalArgumentException.
        return random.nextInt(max - min + 1) + min;
    }


    /**
     * Resource type names in the form getIdentifier expects for its type argument in getResId.
     */
    public static class ResourceType {

        public static final String ID = "id";
        public static final String RAW = "raw";
        public static final String STRING = "string";
        public static final String COLOR = "color";
        public static final String LAYOUT = "layout";
        public static final String STYLE = "style";
        public static final String DRAWABLE = "drawable";
        public static final String DIMEN = "dimen";
        public static final String STYLEABLE = "styleable";
    }

    public static int getResId(Context context, String pName, String pResourceType) {

        try {

            // getIdentifier returns 0 when no resource matches, the same value the catch returns,
            // so 0 means not found in both cases.
            return context.getResources().getIdentifier(pName, pResourceType, context.getPackageName());

        } catch (Throwable e) {
            e.printStackTrace();

            return 0;
        }

    }


    public static boolean appInstalledOrNot(Activity activity, String pPackage) {
        PackageManager pm = activity.getPackageManager();
        boolean app_installed;
        try {
            // Both install checks ask PackageManager by package name and map NameNotFoundException
            // to false.
            pm.getPackageInfo(pPackage, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static boolean isAppInstalled(Context pContext, String pPackage) {
        try {
            pContext.getPackageManager().getApplicationInfo(pPackage, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * When nothing opens the web link, the catch tries the store app's market link; when nothing
     * opens that either, nothing is opened.
     */
    public static void openGameInPlayStore(Activity activity, String pGamePackage) {
        try {

            NSDKUtils.log("e", "package " + pGamePackage);
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pGamePackage)));

        } catch (ActivityNotFoundException notFoundException) {

            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + pGamePackage)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }

    }


}
