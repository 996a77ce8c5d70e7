/*
 * Bootstraps the app process. On create it records itself in a static field, installs the crash
 * handler, gives the Alexa account its client credentials from string resources and initialises
 * SoLoader. It also supplies the React Native host with its package list, including the app's
 * AlexaReactPackage. It holds the latest render message, which setRenderMessage stores and
 * getRenderPlayerInfo converts into a nested map for the player module's getCurrentMusicInfo. Two
 * helpers read version and package details from the package manager, each falling back to a fixed
 * string on failure.
 */
package com.selnevex;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.RNFetchBlob.RNFetchBlobPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.horcrux.svg.SvgPackage;
import com.zentalia.lpvr.app.BaseCoreApplication;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.lpvrbean.AlexaProfile;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;
import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSRenderPlayerInfo;
import com.selnevex.utils.crash.CrashHandler;

import java.util.Arrays;
import java.util.List;

import org.devio.rn.splashscreen.SplashScreenReactPackage;

public class MainApplication extends BaseCoreApplication implements ReactApplication {
    /**
     * Set in onCreate, which runs before any activity or React module is created, so modules can
     * read it once the app is up.
     */
    public static MainApplication instance;
    /**
     * Holds only the most recent message; each setRenderMessage replaces the previous one.
     */
    private LPAVSMessage renderMessage;

    private final ReactNativeHost reactHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the dev menu and packager loading are disabled and the
            // bundled JS is used.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(
                    new MainReactPackage(),
                    new com.marcshilling.idletimer.IdleTimerPackage(),
                    new SplashScreenReactPackage(),
                    new io.github.airamrguez.RNMeasureTextPackage(),
                    new com.github.yamill.orientation.OrientationPackage(),
                    new SvgPackage(),
                    new com.BV.LinearGradient.LinearGradientPackage(),
                    new AlexaReactPackage(),
                    new RNFetchBlobPackage(),
                    new com.AlexanderZaytsev.RNI18n.RNI18nPackage()
            );
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        CrashHandler.getInstance().init(this);
        // The credentials come from string resources and are set on the shared account before any
        // login can run.
        LPAVSManager.getInstance(this).getAccount()
                .setAlexaProfile(new AlexaProfile(getResources().getString(R.string.client_id),
                        getResources().getString(R.string.product_id), getResources().getString(R.string.client_secret)));
        // SoLoader must be initialised before React Native loads its native libraries.
        SoLoader.init(this, /* native exopackage */ false);
    }

    public void setRenderMessage(LPAVSMessage message) {
        renderMessage = message;
    }

    public WritableNativeMap getRenderPlayerInfo() {
        // null tells getCurrentMusicInfo to skip its callback.
        if (renderMessage == null)
            return null;
        // Assumes the stored message is a player-info message; any other subtype fails this cast.
        final LPAVSRenderPlayerInfo playerInfo = (LPAVSRenderPlayerInfo) renderMessage;
        // The result holds a type and a payload with header, titles, provider, duration, a nested
        // art map of url, width and height, and the button flags; each call builds new maps.
        WritableNativeMap res = new WritableNativeMap();
        WritableNativeMap payload = new WritableNativeMap();
        res.putString("type", "LPAVSRenderPlayerInfo");
        payload.putString("header", playerInfo.getHeader());
        payload.putString("title", playerInfo.getTitle());
        payload.putString("subTitle1", playerInfo.getSubTitle1());
        payload.putString("subTitle2", playerInfo.getSubTitle2());
        payload.putString("provider", playerInfo.getProvider());
        payload.putDouble("duration", playerInfo.getDuration());
        WritableNativeMap art = new WritableNativeMap();
        // Art must be non-null here, since its url and size are read without a check.
        art.putString("url", playerInfo.getArt().getUrl());
        art.putInt("width", playerInfo.getArt().getWidth());
        art.putInt("height", playerInfo.getArt().getHeight());
        payload.putMap("art", art);
        payload.putBoolean("previousEnabled", playerInfo.isPreviousEnabled());
        payload.putBoolean("playPauseEnabled", playerInfo.isPlayPauseEnabled());
        payload.putBoolean("nextEnabled", playerInfo.isNextEnabled());
        payload.putBoolean("previousSelected", playerInfo.isPreviousSelected());
        payload.putBoolean("playSelected", playerInfo.isPlaySelected());
        payload.putBoolean("nextSelected", playerInfo.isNextSelected());
        res.putMap("payload", payload);
        System.out.println(res.toString());
        return res;
    }

    public String getVersionName() {
        String versionName = "No Version Name";
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(
                    this.getPackageName(), 0);
            // The fallback text survives only when the lookup throws.
            versionName = packageInfo.versionName;
        } catch (Exception e) {

        }
        return versionName;
    }

    public String getPackageSuffix() {
        // Returns the last dotted segment, e.g. "com.selnevex" gives "selnevex". A name
        // without dots is returned whole, and any failure yields a single space.
        String suffix = " ";
        try {
            PackageManager pm = this.getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(this.getPackageName(), 0);
            suffix = packageInfo.applicationInfo.packageName;
            int i = suffix.lastIndexOf(".");
            if (i != -1) {
                suffix = suffix.substring(i + 1);
            }
        } catch (Exception e) {
            suffix = " ";
        }
        return suffix;
    }
}
