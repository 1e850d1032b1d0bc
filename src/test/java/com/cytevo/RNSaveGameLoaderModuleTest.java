/*
 * Checks each module call against the settlements that the example harness records, and every test
 * starts from a fresh harness app. The tests cover how the grant is read depending on the target
 * SDK, the settings screen the module opens and when it opens none, how a chosen tree URI becomes
 * a file path or null, how cancelled and failed requests are rejected, and that stray activity
 * results settle nothing.
 */
package com.cytevo;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.app.AppOpsManager.MODE_ALLOWED;
import static android.app.AppOpsManager.MODE_DEFAULT;
import static com.cytevo.RNSaveGameLoaderExample.STORAGE;
import static com.cytevo.RNSaveGameLoaderExample.folder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RNSaveGameLoaderModuleTest {
    private final RNSaveGameLoaderExample app = new RNSaveGameLoaderExample();

    @Before
    public void startApp() {
        app.startApp();
    }

    @Test
    public void canManageStorageReadsTheGrantOnlyWhenTargeting30OrMore() {
        app.module.canManageStorage(app.promise);
        // At target 29 the grant is reported as held without reading it, while target 35 read
        // MODE_DEFAULT as false.
        app.app.getApplicationInfo().targetSdkVersion = 29;
        app.module.canManageStorage(app.promise);
        assertEquals(List.of("resolve [false]", "resolve [true]"), app.settled);
    }

    @Test
    public void requestManageStorageResolvesTheGrantReadAfterTheSettingsScreen() {
        app.module.requestManageStorage(app.promise);
        // The grant changes while the settings screen is open; even though the screen answers
        // RESULT_CANCELED, the call resolves true.
        app.setStorageMode(MODE_ALLOWED);
        Intent opened = app.answer(RESULT_CANCELED, null).intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, opened.getAction());
        assertEquals("package:" + app.app.getPackageName(), opened.getDataString());
        app.module.requestManageStorage(app.promise);
        // The grant is already held, so no screen is opened and the call resolves at once.
        assertNull(shadowOf(app.activity).getNextStartedActivityForResult());
        app.setStorageMode(MODE_DEFAULT);
        // With activity checks on, Robolectric fails to start any intent that nothing installed
        // resolves.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.module.requestManageStorage(app.promise);
        assertEquals(List.of("resolve [true]", "resolve [true]", "resolve [true]"), app.settled);
    }

    @Test
    public void getDirectoryResolvesTheChosenFolderPath() {
        app.module.getDirectory(app.promise);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, app.answer(RESULT_OK, folder(STORAGE, "primary:Saves")).intent.getAction());
        // The id "primary:Saves" becomes the external storage directory followed by "/Saves".
        assertEquals(List.of("resolve [" + Environment.getExternalStorageDirectory() + "/Saves]"), app.settled);
    }

    @Test
    public void getDirectoryGivesTheRootOrNullOrRejects() {
        // Four picks: the primary root, an id on another volume, a foreign authority, and a
        // cancelled picker with no data.
        for (Intent pick : new Intent[] {folder(STORAGE, "primary:"), folder(STORAGE, "1234-ABCD:Saves"), folder("other", "primary:Saves"), null}) {
            app.module.getDirectory(app.promise);
            app.answer(pick == null ? RESULT_CANCELED : RESULT_OK, pick);
        }
        shadowOf(app.activity.getApplication()).checkActivities(true);
        app.module.getDirectory(app.promise);
        // In order: "primary:" gives the root with a trailing slash, the other volume and the
        // foreign authority give null, the cancel rejects with -3, and the unstartable picker
        // rejects with -1.
        assertEquals(List.of("resolve [" + Environment.getExternalStorageDirectory() + "/]", "resolve [null]", "resolve [null]",
                "reject [code: -3, request canceled]", "reject [code: -1, could not request directory]"), app.settled);
    }

    @Test
    public void resultsWithNoPendingCallOrForAnotherRequestSettleNothing() {
        // Request code 81 arrives before any call is pending, and code 1 arrives during a pending
        // folder pick without matching it, so neither result settles anything.
        app.context.onActivityResult(app.activity, 81, RESULT_OK, null);
        app.module.getDirectory(app.promise);
        app.context.onActivityResult(app.activity, 1, RESULT_OK, null);
        assertEquals(List.of(), app.settled);
    }
}
