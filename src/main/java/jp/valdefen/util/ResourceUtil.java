/*
 * Looks up resource IDs by name at runtime for the calling app's package. setup stores the package
 * name and Resources in static fields, and each getIdentifier variant then resolves a name against
 * one fixed resource type in that package. setup must run before any lookup, since resources
 * starts out null.
 */
package jp.valdefen.util;

import android.content.Context;
import android.content.res.Resources;

/**
 * リソースのIDを取得するユーティリティクラスです。
 *
 */
public class ResourceUtil {

    /**
     * Both fields are shared across the process and overwritten by every setup call, so the last
     * Context passed decides which package and Resources all later lookups use.
     */
    public static Resources resources    = null;
    public static String    packageName  = ""; //$NON-NLS-1$


    /**
     * Call this before any getIdentifier method; until then resources is null and every lookup
     * throws a NullPointerException.
     */
    public static void setup(Context context) {
        packageName = context.getPackageName();
        resources = context.getResources();
    }


    /**
     * Resources.getIdentifier returns 0 when no resource with that name and type exists in the
     * package, so callers should treat 0 as not found. For example, getIdentifier("title",
     * "string") gives the same result as getIdentifierByString("title").
     */
    public static int getIdentifier(String idName, String type) {
        return resources.getIdentifier(idName, type, packageName);
    }


    public static int getIdentifierByAnimation(String resName) {
        return resources.getIdentifier(resName, "anim", packageName); //$NON-NLS-1$
    }


    public static int getIdentifierByArray(String resName) {
        return resources.getIdentifier(resName, "array", packageName); //$NON-NLS-1$
    }


    public static int getIdentifierByBool(String resName) {
        return resources.getIdentifier(resName, "bool", packageName); //$NON-NLS-1$
    }


    public static int getIdentifierByColor(String resName) {
        return resources.getIdentifier(resName, "color", packageName); //$NON-NLS-1$
    }


    public static int getIdentifierByDimension(String resName) {
        return resources.getIdentifier(resName, "dimen", packageName); //$NON-NLS-1$
    }


    public static int getIdentifierByDrawable(String resName) {
        return resources.getIdentifier(resName, "drawable", packageName); //$NON-NLS-1$
    }


    public static int getIdentifierByFont(String resName) {
        return resources.getIdentifier(resName, "font", packageName); //$NON-NLS-1$
    }


    public static int getIdentifierById(String resName) {
        return resources.getIdentifier(resName, "id", packageName); //$NON-NLS-1$
    }


    public static int getIdentifierByInteger(String resName) {
        return resources.getIdentifier(resName, "integer", packageName); //$NON-NLS-1$
    }


    public static int getIdentifierByLayout(String resName) {
        return resources.getIdentifier(resName, "layout", packageName); //$NON-NLS-1$
    }


    public static int getIdentifierByMenu(String resName) {
        return resources.getIdentifier(resName, "menu", packageName); //$NON-NLS-1$
    }


    public static int getIdentifierByString(String resName) {
        return resources.getIdentifier(resName, "string", packageName); //$NON-NLS-1$
    }


    /**
     * Like the other typed shortcuts, this fixes the type argument, here "style", so only the name
     * varies.
     */
    public static int getIdentifierByStyle(String resName) {
        return resources.getIdentifier(resName, "style", packageName); //$NON-NLS-1$
    }

}
