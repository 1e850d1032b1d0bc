/*
 * Hands React Native a single native module, RNSaveGameLoaderModule, built over the given
 * application context, and no view managers.
 */
package com.cytevo;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Registers RNSaveGameLoaderModule with React Native: an app lists this package among its packages.
 */
public class RNSaveGameLoaderPackage implements ReactPackage {
    @Override
    @NonNull
    public List<NativeModule> createNativeModules(@NonNull ReactApplicationContext reactContext) {
        // A new module is built on every call, so each context gets its own instance.
        return Collections.singletonList(new RNSaveGameLoaderModule(reactContext));
    }

    @Override
    @NonNull
    public List<ViewManager> createViewManagers(@NonNull ReactApplicationContext reactContext) {
        // The module has no native views, so an empty list is returned.
        return Collections.emptyList();
    }
}
