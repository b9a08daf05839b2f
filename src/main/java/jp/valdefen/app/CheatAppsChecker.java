/*
 * Collects signs that the device is rooted, has certain memory or device-spoofing tools installed,
 * or runs inside an emulator, and packs them into one int bit mask. checkRooted combines the three
 * checks, and each hit appends a short label through log to the static detectList, so
 * getDetectedList after a run on a test-keys build returns "build-tag,". init supplies the Context
 * used for the installed-package scans; without it those scans are skipped and only the file and
 * module checks run. All state is static, so repeated runs keep appending labels until init clears
 * them.
 */
package jp.valdefen.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

// detect rooted or nasty tools
public class CheatAppsChecker {
    public static String TAG = "AppsChecker";

    /**
     * 0x80000000 is bit 31, the int sign bit, so any result with root detected is negative;
     * MASK_JAILBROKEN is never set in this class.
     */
    public static final int MASK_ROOTED           = 0x80000000;
    public static final int MASK_JAILBROKEN       = (1 << 30);
    public static final int MASK_ON_BLUESTACKS    = (1 << 29);
    public static final int MASK_HAS_SUPERUSER    = (1 << 0);
    public static final int MASK_HAS_DEVICEFAKER  = (1 << 1);
    public static final int MASK_HAS_MEMSPECTOR   = (1 << 2);
    public static final int MASK_HAS_GAMECIH      = (1 << 3);

    public static String detectList = "";
    /**
     * Only gates Logcat output; labels are added to detectList either way.
     */
    public static boolean isDebuggable = false;
    public static Context context      = null;


    // stores the context used for package checks and clears the detection list.
    public static void init(Context c) {
        context    = c;
        detectList = "";
    }

    public static String getDetectedList() { return detectList; }

    public static void addList(String s) {
        // Every label gets a trailing comma, and a label is added again each time its check runs
        // again.
        detectList += s + ",";
    }

    public static void log(final String msg) {
        if (CheatAppsChecker.isDebuggable) {
            Log.i(TAG, msg);
        }

        CheatAppsChecker.addList(msg);
    }

    // check all local.
    // bluestacks, superuser, memspector etc
    public static int checkRooted() {
        int ret = 0;

        // isDeviceRooted returns at its first hit, so one run adds at most one root label.
        if (isDeviceRooted()) {
            ret |= MASK_ROOTED;
        }

        ret |= isInstalledTools();

        if (isRunningOnBlueStacks()) {
            ret |= MASK_ON_BLUESTACKS;
        }

        return ret;
    }

    @SuppressWarnings("deprecation")
	public static boolean isDeviceRooted() {
        // check with TAGS
        String tag = Build.TAGS;
        // A test-keys tag marks a build signed with test keys; it is checked first because it
        // needs no file or package access.
        if (tag != null && tag.contains("test-keys")) {
        	log("build-tag");
        	return true; 
        }

        // check with Superuser.apk
        try {
            File su = new File("/system/app/Superuser.apk");
            if (su.exists()) { log("Superuser.apk");return true; }

            su = new File("/system/app/SuperUser.apk");
            if (su.exists()) { log("SuperUser.apk");return true; }

            // check with su bianary.
            su = new File("/system/bin/su");
            if (su.exists()) { log("bin/su");return true; }

            su = new File("/system/xbin/su");
            if (su.exists()) { log("xbin/su");return true; }
        } catch (Exception e) { }

        // Exceptions from the file checks are ignored, so the package scan below still runs when a
        // context is set.
        Context c = CheatAppsChecker.context;
        if (c != null) {
            PackageManager pacman  = c.getPackageManager();
            List<ApplicationInfo> packages = pacman.getInstalledApplications(PackageManager.GET_META_DATA);

            for (ApplicationInfo pack : packages) {
                // exclude system app
                if ((pack.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                    // FLAG_SYSTEM is bit 0, so comparing the masked flags with 1 skips system
                    // apps.
                    continue;
                }

                // check with eu.chainfire.supersu
                if (pack.packageName.startsWith("eu.chainfire.supersu")) {
                    // startsWith matches package names that begin with this prefix, so variant
                    // names with extra suffixes are caught as well.
                    log("SuperSU");
                    return true;
                }

                // check with com.noshufou.android.su
                if (pack.packageName.startsWith("com.noshufou.android.su")) {
                    log("Superuser");
                    return true;
                }
            }
        }

        return false;
    }

    public static int isInstalledTools() {
        Context context = CheatAppsChecker.context;
        if (context == null) {
            return 0;
        }

        int ret = 0;

        PackageManager pacman  = context.getPackageManager();
        List<ApplicationInfo> packages = pacman.getInstalledApplications(PackageManager.GET_META_DATA);

        // Unlike the root scan, this loop does not stop at the first match, so several tool bits
        // can be set together; two tools can give 0x4 | 0x8 = 0x0C.
        for (ApplicationInfo pack : packages) {
            // exclude system app
            if ((pack.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                continue;
            }

            // memspector
            if (pack.packageName.startsWith("com.hexview.android.memspector")){
                log("Memspector");
                ret |= MASK_HAS_MEMSPECTOR;
            }
            // gamecih
            if (pack.packageName.startsWith("com.cih.game_cih")){
                log("GameCIH");
                ret |= MASK_HAS_GAMECIH;
            }
            // deviceFaker
            if (pack.packageName.startsWith("jp.kbc.ma34.devicefaker")){
                log("DeviceFaker");
                ret |= MASK_HAS_DEVICEFAKER;
            }
        }

        return ret;
    }

    public static boolean isRunningOnBlueStacks() {
        boolean hasQE = false;

        BufferedReader reader = null;
        try {
            String moduleName;

            // Each line of /proc/modules starts with a loaded kernel module name followed by a
            // space; a name starting with "bst" sets MASK_ON_BLUESTACKS.
            reader = new BufferedReader(new FileReader("/proc/modules"));
            String line;
            while ((line = reader.readLine()) != null) {
                int cut = line.indexOf(' ');
                if (cut == -1) {
                    continue;
                }

                moduleName = line.substring(0, cut);
                if (moduleName.startsWith("bst")) {
                    hasQE = true;
                    log("BlueStacks");
                    break;
                }
            }
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (reader != null) { reader.close(); }
            } catch (IOException e) {
            }
        }

        return hasQE;
    }
}
