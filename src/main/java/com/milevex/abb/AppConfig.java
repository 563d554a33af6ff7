/*
 * Holds the app-wide settings in one shared instance that the rest of the app reads through
 * getInstance(). load sets downloadDir from the context, then parses the bundled config.json with
 * Gson into config, which stays null until that succeeds. Anything that reads config.apiUrl,
 * features or links must therefore run after load, and MainActivity calls load first. The static
 * helpers check whether a package is installed and open its store page.
 */
package com.milevex.abb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * The app's settings: config is read from assets/config.json by load, and stays null until then.
 */
public class AppConfig {

    private static final AppConfig instance = new AppConfig();

    public Config config;
    /** Where downloads go: the app's external files Music folder. */
    public String downloadDir;
    public boolean promoHidden;

    public static AppConfig getInstance() {
        return instance;
    }

    public void load(Context context) {
        // downloadDir is set before config.json is read, so it is set even when parsing fails.
        downloadDir = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getPath();
        try (Reader reader = new InputStreamReader(context.getAssets().open("config.json"), StandardCharsets.UTF_8)) {
            // An IOException leaves config as it was, which is null on a first load, and is only
            // printed.
            config = new Gson().fromJson(reader, Config.class);
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }

    public static boolean isAppInstalled(String pkg, PackageManager packageManager) {
        try {
            // Flags 0 asks for no extra package details; only whether NameNotFoundException is
            // thrown decides the answer.
            packageManager.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException exc) {
            return false;
        }
    }

    /**
     * Opens the store page of that app.
     */
    public static void openAppPage(Context context, String pkg) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
    }

    /**
     * Mirrors config.json: Gson fills these public fields by name, and a key absent from the file
     * leaves its field at the Java default of 0, false or null.
     */
    public static class Config {
        public int mode;
        /** The app's server, ending in a slash. */
        public String apiUrl;
        public Features features;
        public Links links;
    }

    public static class Features {
        public boolean downloadsDisabled;
        public boolean videoDownloadEnabled;
        public boolean watchVideoEnabled;
        public ExternalPlayer externalPlayer;
    }

    public static class ExternalPlayer {
        public String packageName;
        public String title;
        public String message;
        public String extraText;
        public String positiveText;
        public String negativeText;
    }

    public static class Links {
        public String promoUrl;
        public String promoText;
    }
}
