/*
 * React Native bridge module that lets JavaScript check or request all-files storage access and
 * pick a directory, resolving the directory as a file system path. Each request starts a system
 * activity and stores the caller's promise in one shared field. The activity-result callback then
 * settles that promise based on the request code. Only one pending request is tracked, so a later
 * call replaces any promise that has not yet been settled.
 */
package com.cytevo;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class RNSaveGameLoaderModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static final String REACT_CLASS = "RNSaveGameLoader";

    /**
     * Request codes that let onActivityResult tell the settings screen apart from the directory
     * picker.
     */
    private static final int MANAGE_APP_ALL_FILES_ACCESS_PERMISSION = 80;
    private static final int REQUEST_LAUNCH_DIRECTORY_CHOOSER = 81;

    private final ReactApplicationContext mReactContext;
    /**
     * Promise awaiting an activity result, shared by requestManageStorage and getDirectory; it is
     * overwritten per call and not cleared after settling.
     */
    private Promise mPromise;

    public RNSaveGameLoaderModule(@NonNull ReactApplicationContext reactContext) {
        super(reactContext);
        // Registration routes results of activities started here back to onActivityResult.
        reactContext.addActivityEventListener(this);
        mReactContext = reactContext;
    }

    /**
     * True when the app targets Android 11 (API 30) or newer.
     */
    private boolean usesExternalStoragePermission() {
        return mReactContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.R;
    }

    @ReactMethod
    public void canManageStorage(final Promise promise) {
        // Both the target and the running device must be API 30+; e.g. an app targeting API 29 on
        // an Android 12 device resolves true.
        if (usesExternalStoragePermission() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            promise.resolve(Environment.isExternalStorageManager());
        }
        else {
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void requestManageStorage(final Promise promise) {
        // On API 30+ devices an existing grant resolves true at once; on older devices only apps
        // not targeting API 30 resolve early.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                promise.resolve(true);
                return;
            }
        }
        else if (!usesExternalStoragePermission()) {
            promise.resolve(true);
            return;
        }

        Activity activity = getCurrentActivity();
        if (activity == null) {
            // Without a foreground activity, report the current state instead of prompting.
            canManageStorage(promise);
            return;
        }
        mPromise = promise;
        Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        // The package URI opens the access settings page for this app specifically.
        intent.setData(Uri.fromParts("package", mReactContext.getPackageName(), null));

        try {
            activity.startActivityForResult(intent, MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            // If no settings screen handles the intent, the request resolves true.
            mPromise.resolve(true);
        }
    }

    @ReactMethod
    public void getDirectory(final Promise promise) {
        Activity currentActivity = getCurrentActivity();
        if (currentActivity == null) {
            promise.reject("code: -1", "could not request directory");
            return;
        }
        mPromise = promise;

        try {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            currentActivity.startActivityForResult(intent, REQUEST_LAUNCH_DIRECTORY_CHOOSER);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            mPromise.reject("code: -1", "could not request directory");
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
        onActivityResult(requestCode, resultCode, intent);
    }

    private void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (mPromise == null)
            return;

        switch (requestCode) {
            case MANAGE_APP_ALL_FILES_ACCESS_PERMISSION:
                // The result code is not consulted; the grant is read back through
                // canManageStorage.
                canManageStorage(mPromise);
                break;
            case REQUEST_LAUNCH_DIRECTORY_CHOOSER:
                if (resultCode != Activity.RESULT_OK) {
                    mPromise.reject("code: -3", "request canceled");
                    break;
                }

                // Resolves null when the chosen tree is not on primary storage.
                mPromise.resolve(getPath(intent.getData()));
                break;
        }
    }

    // Maps a tree URI on primary external storage to a file system path; other volumes yield null.
    private static String getPath(Uri uri) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) && isExternalStorageDocument(uri)) {
            // "/tree/primary:Games/Saves" splits into "/tree/primary" and "Games/Saves", giving
            // the storage root plus "/Games/Saves". "/tree/primary:" yields one element, so the
            // result ends in "/". Text after a second colon is dropped.
            String[] splitDoc = uri.getPath().split(":");
            if("/tree/primary".equalsIgnoreCase(splitDoc[0])) {
                String relativePath = splitDoc.length > 1 ? splitDoc[1] : "";
                return Environment.getExternalStorageDirectory() + "/" + relativePath;
            }
        }

        return null;
    }

    private static boolean isExternalStorageDocument(Uri uri) {
        // Authority of the system's external storage documents provider.
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    @Override
    @NonNull
    public String getName() {
        // Name under which JavaScript finds this module.
        return REACT_CLASS;
    }

    /**
     * Required by ActivityEventListener; new intents need no handling here.
     */
    @Override
    public void onNewIntent(Intent intent) {

    }
}
