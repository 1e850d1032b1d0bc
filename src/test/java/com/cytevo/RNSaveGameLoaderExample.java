/*
 * Drives the module through one full user session under Robolectric and records how each call
 * settles. startApp builds an app that targets SDK 35, has no all-files grant and has a resumed
 * activity, then takes the module from the package. run checks the grant, asks for it, switches
 * the grant on before answering the settings screen, and then asks for a folder and answers with a
 * tree URI. answer takes the next screen the module started, so each answer has to follow exactly
 * one call that opened a screen.
 */
package com.cytevo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.provider.DocumentsContract;

import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.Promise;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for a React Native app and its JavaScript: takes the module from the package over a
 * resumed React context, calls it, answers each screen it opens and prints how each call settles.
 */
@RunWith(RobolectricTestRunner.class)
public class RNSaveGameLoaderExample {
    /**
     * Authority of the external storage documents provider; the tests map tree ids such as
     * "primary:Saves" under it to paths in external storage.
     */
    static final String STORAGE = "com.android.externalstorage.documents";
    final List<String> settled = new ArrayList<>();
    /**
     * Records every Promise method as its name plus its arguments, so resolve(true) becomes
     * "resolve [true]"; returning null suits the void Promise methods.
     */
    final Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
            (proxy, method, args) -> {
                settled.add(method.getName() + " " + Arrays.toString(args));
                return null;
            });
    Context app;
    Activity activity;
    BridgeReactContext context;
    RNSaveGameLoaderModule module;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // A target of 30 or more makes the module read the all-files grant instead of reporting it
        // as held.
        app.getApplicationInfo().targetSdkVersion = 35;
        // Gives the shadow environment an external storage directory for the folder paths to
        // resolve against.
        ShadowEnvironment.addExternalDir("sdcard");
        // Starts without the grant, so canManageStorage first resolves false.
        setStorageMode(AppOpsManager.MODE_DEFAULT);
        activity = Robolectric.setupActivity(Activity.class);
        context = new BridgeReactContext(activity);
        // Resuming the host makes this activity the current one, which the module needs in order
        // to start screens for a result.
        context.onHostResume(activity);
        // The package returns exactly one module, so index 0 is that module.
        module = (RNSaveGameLoaderModule) new RNSaveGameLoaderPackage().createNativeModules(context).get(0);
    }

    /** MODE_ALLOWED once the user grants all-files access. */
    void setStorageMode(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    /** Returns from the screen the module opened, as React Native hands results on. */
    IntentForResult answer(int resultCode, Intent data) {
        // Takes the oldest screen started for a result that has not been answered yet; this is
        // null if none is pending.
        IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        // Hands back the module's own request code, so its result listener matches the pending
        // call.
        context.onActivityResult(activity, opened.requestCode, resultCode, data);
        return opened;
    }

    static Intent folder(String authority, String documentId) {
        return new Intent().setData(DocumentsContract.buildTreeDocumentUri(authority, documentId));
    }

    @Test
    public void run() {
        module.canManageStorage(promise);
        module.requestManageStorage(promise);
        setStorageMode(AppOpsManager.MODE_ALLOWED);
        // The settings screen returns no data; only the grant set just before matters.
        answer(Activity.RESULT_OK, null);
        module.getDirectory(promise);
        answer(Activity.RESULT_OK, folder(STORAGE, "primary:Saves"));
        // Prints lines such as "resolve [false]" in the order the calls settled.
        settled.forEach(System.out::println);
    }
}
