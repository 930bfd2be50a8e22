package yunfei.reactnative.ksy;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * Add this package to the app's getPackages(). JS renders the view with
 * requireNativeComponent("KSY") and reads its constants from NativeModules.KSY.
 */
public class KSYPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // React Native exports a view manager's getExportedViewConstants() only, so the manager's
        // getConstants() reach JS through this module.
        return Collections.<NativeModule>singletonList(new KSYViewManager());
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.<ViewManager>singletonList(new KSYViewManager());
    }
}
