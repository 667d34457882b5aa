/*
 * Static helpers for device identity, storage folders, image saving, runtime permissions, sharing
 * and the media scanner. Saved pictures go to a SnapStudio folder under the public Pictures
 * directory when external storage is mounted, else to the app cache, and temporary files normally
 * go to the cache. Permission checks and share URIs use VeldeRexApp.getInstance() instead of a
 * passed context. The single-name requestPermission may first show an explanation dialog and then,
 * from its OK button or directly, calls the array overload, which makes the actual system request.
 */
package it.velderex.separatedphotoeditingapp.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

import it.velderex.separatedphotoeditingapp.VeldeRexApp;
import it.velderex.separatedphotoeditingapp.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Utils {

    private static final String TAG = "Utils";
    
    /**
     * Uses the Google Play services InstanceID; when that is null or empty a fresh random UUID is
     * returned without being stored, so each such call yields a different id.
     */
    public static String getDeviceId(Context context) {
        String deviceID = InstanceID.getInstance(context).getId();
        if (deviceID == null || deviceID.isEmpty()) {
            deviceID = UUID.randomUUID().toString();
        }
        Log.i(TAG, "DEVICE ID : " + deviceID);
        return deviceID;
    }


    /**
     * Returns null only when storage is mounted but the Pictures directory is null; mkdir results
     * are ignored, so the returned directory may still not exist if creation failed.
     */
    public static File getPictureDir(Context context) {
        File mediaStorageDir= null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

            File dirPict = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES);
            if (dirPict != null) {
                // Pictures is created first because mkdir makes only the last path segment, so
                // SnapStudio could not be created without its parent.
                if (!dirPict.exists())
                    dirPict.mkdir();
                mediaStorageDir = new File(dirPict, "SnapStudio");
            }
            
        }else {
            mediaStorageDir = context.getCacheDir();
        }
        
        if (mediaStorageDir!=null && !mediaStorageDir.exists()) {
            mediaStorageDir.mkdir();
        }
        return mediaStorageDir;
        
    }

    /**
     * The tmp folder inside the picture directory is used only when the cache directory is null or
     * missing; normally the cache directory itself is returned.
     */
    public static File getTempDir(Context context) {
        File mediaStorageDir= context.getCacheDir();
        
        if (mediaStorageDir == null || !mediaStorageDir.exists()) {
            mediaStorageDir = new File(getPictureDir(context), "tmp");
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdir();
            }
        }
        return mediaStorageDir;
        
    }

    /**
     * Writes the bitmap as JPEG at quality 85, logs the elapsed milliseconds and returns true; any
     * exception while opening or writing is logged and yields false, so callers must check the
     * result.
     */
    public static boolean saveImage(File outFile, Bitmap image) {
        FileOutputStream out = null;

        try {
            long start = System.currentTimeMillis();
            out = new FileOutputStream(outFile);
            image.compress(Bitmap.CompressFormat.JPEG, 85, out);
            out.close();
            Log.i("save_operation_time", (System.currentTimeMillis()-start)+"");
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException:" + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "Exception:" + e.getMessage());
        }
        return false;
    }

    /**
     * Never returns null: a null array gives an empty set, and a name repeated in the array
     * appears once since the result is a set.
     */
    public static Set<String> findUngrantedPermission(String[] permissions) {
        Set<String> ungrantedPermissions = new HashSet<>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (!hasPermission(permission)) {
                    ungrantedPermissions.add(permission);
                }
            }
        }
        return ungrantedPermissions;
    }

    /**
     * Below Android 6.0 (API 23) permissions are granted at install, so every name counts as
     * granted there without a check.
     */
    public static boolean hasPermission(String permissionName) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(VeldeRexApp.getInstance(), permissionName) == PackageManager.PERMISSION_GRANTED );
    }

    public static Uri getShareUri(File file) {
    	Uri shareUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            shareUri =  FileProvider.getUriForFile(VeldeRexApp.getInstance().getApplicationContext(), "it.velderex.separatedphotoeditingapp.provider", file);
        } else {
            shareUri = Uri.fromFile(file);
        }
        return shareUri;
	}

    /**
     * When both activity and fragment are given the activity makes the request, so the result
     * arrives in the activity's onRequestPermissionsResult; below API 23, with a null or empty
     * array, or with both null, nothing is requested.
     */
    public static void requestPermission(Activity activity, Fragment fragment, String[] permissions, int requestCode) {
        if (permissions != null && permissions.length > 0) {
            Log.i("ungranted_perms",permissions[0] + " " + requestCode);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                permissions != null && permissions.length > 0) {
            if (activity != null)
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            else if (fragment != null)
                fragment.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * The dialog appears only when showCustomRequestDialog is true and the system says a rationale
     * should be shown, which it does after an earlier denial without never-ask-again; otherwise
     * the request goes out at once.
     */
    public static void requestPermission(final Activity activity, final Fragment fragment, final String permissionName, final int requestCode, boolean showCustomRequestDialog) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permissionName != null && !permissionName.isEmpty()) {
            boolean shouldShow = false;
            if (activity != null)
                shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionName);
            else if (fragment != null)
                shouldShow = fragment.shouldShowRequestPermissionRationale(permissionName);

            if (showCustomRequestDialog && shouldShow) {
                // fragment is non-null here whenever activity is null, because shouldShow stays
                // false unless one of them was given.
                Context ctx = (activity == null) ? fragment.getContext() : activity;

                AlertDialog.Builder builder = new AlertDialog.Builder(ctx, android.R.style.Theme_Material_Light_Dialog_Alert);

                builder.setTitle(R.string.permission_request);
                // Permissions not listed leave the dialog with only its title and OK button.
                switch (permissionName) {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        builder.setMessage(R.string.permission_req_ext_storage);
                        break;

                    case Manifest.permission.CAMERA:
                        builder.setMessage(R.string.permission_req_camera);
                        break;

                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        builder.setMessage(R.string.permission_req_location);
                        break;

                    case Manifest.permission.RECORD_AUDIO:
                        builder.setMessage(R.string.permission_req_rec_audio);
                        break;

                    case Manifest.permission.READ_PHONE_STATE:
                        builder.setMessage(R.string.permission_req_phone_state);
                        break;

                    default:
                        break;
                }

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // The system prompt follows only after the user taps OK; closing
                                // the dialog any other way requests nothing.
                                requestPermission(activity, fragment, new String[]{permissionName}, requestCode);

                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            } else {
                requestPermission(activity, fragment, new String[]{permissionName}, requestCode);
            }
        }
    }

    /**
     * Broadcasts the URI to the media scanner so the gallery can list a newly saved file.
     */
    public static void galleryScanPict(Uri uri, Context ctx) {
        Log.i("PictureEditorFragment", "galleryScanPict:" + uri);
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        ctx.sendBroadcast(mediaScanIntent);
    }
}
