/*
 * Supplies React Native with this app's native bridge modules: each call to createNativeModules
 * builds six new module objects bound to the given context, and the package offers no custom view
 * managers.
 */
package com.selnevex;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.selnevex.feedback.FeedBackRNManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlexaReactPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new LPAVSBTManagerRN(reactContext));
        modules.add(new LPAVSManagerRN(reactContext));
        modules.add(new LPAlexaAccountRN(reactContext));
        modules.add(new LPAVSPlayerRN(reactContext));
        modules.add(new FeedBackRNManager(reactContext));
        modules.add(new LPAVSOTAManagerRN(reactContext));
        return modules;
    }
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list means this package adds no native UI components to JS, only the modules
        // above.
        return Collections.emptyList();
    }
}
