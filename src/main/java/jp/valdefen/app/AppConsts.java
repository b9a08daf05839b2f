/*
 * Holds app-wide shared state and the in-app purchase item constants, and turns a product id into
 * a display name. Loading the native library "appconsts" happens in the static initializer, so it
 * runs before any static member, including the native getAppLicenseKey, is first used. Each item
 * ID is SHOPITEM_PREFIX plus a suffix, and itemCodeId and itemIdName are parallel arrays in which
 * one index names the same product. getProductNameById scans itemCodeId and resolves the string
 * resource named at the matching index of itemIdName. appContext and versionName are public
 * mutable statics that this class never assigns.
 */
package jp.valdefen.app;

import android.app.Activity;
import android.content.Context;

import jp.valdefen.util.ResourceUtil;
import jp.valdefen.util.Logger;

/**
 * アプリの各種定数
 */
public final class AppConsts {

    /**
     * 状態定数
     */

    // アプリコンテキスト
    public static Context appContext;

    static {
        // Calling getAppLicenseKey first initializes the class, which runs this block, so the
        // native method is bound only if this load succeeds.
        try {
            System.loadLibrary("appconsts");
            Logger.dLog("AppConsts", "load library ok");
        } catch (Exception e) {
            // Any Exception is printed and not rethrown, so the class still finishes initializing
            // and its constants stay usable.
            e.printStackTrace();
        }
    };

    /**
     * 定数
     */

    public static String versionName = "";

    /**
     * Every item ID below is built on this prefix; for example, ITEM_ID_DIAMOND5 becomes
     * "jp.valdefen.dpuzzle.diamond5". Changing the prefix changes every ID at once.
     */
    public static final String SHOPITEM_PREFIX = "jp.valdefen.dpuzzle.";

    // アイテムID
    public static final String ITEM_ID_DIAMOND5 = SHOPITEM_PREFIX + "diamond5";
    public static final String ITEM_ID_DIAMOND25 = SHOPITEM_PREFIX + "diamond25";
    public static final String ITEM_ID_DIAMOND50 = SHOPITEM_PREFIX + "diamond50";
    public static final String ITEM_ID_DIAMOND108 = SHOPITEM_PREFIX + "diamond108";
    public static final String ITEM_ID_DIAMOND110 = SHOPITEM_PREFIX + "diamond110";
    public static final String ITEM_ID_DIAMOND250 = SHOPITEM_PREFIX + "diamond250";
    public static final String ITEM_ID_DIAMOND490 = SHOPITEM_PREFIX + "diamond490";
    public static final String ITEM_ID_DIAMOND47_PK = SHOPITEM_PREFIX + "diamond47_pk";
    public static final String ITEM_ID_DIAMOND47_PK2 = SHOPITEM_PREFIX + "diamond47_pk2";
    public static final String ITEM_ID_DIAMOND48_PK = SHOPITEM_PREFIX + "diamond48_pk";
    public static final String ITEM_ID_DIAMOND48_PK2 = SHOPITEM_PREFIX + "diamond48_pk2";
    public static final String ITEM_ID_DIAMOND125_PK = SHOPITEM_PREFIX + "diamond125_pk";
    public static final String ITEM_ID_DIAMOND150_PK = SHOPITEM_PREFIX + "diamond150_pk";
    public static final String ITEM_ID_DIAMOND250_PK = SHOPITEM_PREFIX + "diamond250_pk";
    public static final String ITEM_ID_DIAMOND481_PK = SHOPITEM_PREFIX + "diamond481_pk";
    public static final String ITEM_ID_DIAMOND48_TR = SHOPITEM_PREFIX + "diamond48_tr";
    public static final String ITEM_ID_DIAMOND12_SP = SHOPITEM_PREFIX + "diamond12_sp";
    public static final String ITEM_ID_DIAMOND12_SP2 = SHOPITEM_PREFIX + "diamond12_sp2";
    public static final String ITEM_ID_DIAMOND12_SP3 = SHOPITEM_PREFIX + "diamond12_sp3";
    public static final String ITEM_ID_DIAMOND12_SP4 = SHOPITEM_PREFIX + "diamond12_sp4";
    /**
     * The V2 IDs use a "diamond2_" suffix rather than the constant's name. For example,
     * ITEM_ID_DIAMOND250_PK_V2 holds the suffix "diamond2_250pk".
     */
    public static final String ITEM_ID_DIAMOND25_V2 = SHOPITEM_PREFIX + "diamond2_25";
    public static final String ITEM_ID_DIAMOND51_V2 = SHOPITEM_PREFIX + "diamond2_51";
    public static final String ITEM_ID_DIAMOND110_V2 = SHOPITEM_PREFIX + "diamond2_110";
    public static final String ITEM_ID_DIAMOND250_PK_V2 = SHOPITEM_PREFIX + "diamond2_250pk";
    /**
     * Although this constant's name has no PK, its suffix is "diamond2_490pk". Look up products by
     * the string value, not by the constant's name.
     */
    public static final String ITEM_ID_DIAMOND490_V2 = SHOPITEM_PREFIX + "diamond2_490pk";
    public static final String ITEM_ID_DIAMOND48_PK_V2 = SHOPITEM_PREFIX + "diamond2_48pk";
    public static final String ITEM_ID_DIAMOND48_PK2_V2 = SHOPITEM_PREFIX + "diamond2_48pk2";
    public static final String ITEM_ID_DIAMOND125_PK_V2 = SHOPITEM_PREFIX + "diamond2_125pk";
    public static final String ITEM_ID_DIAMOND25_SP_V2 = SHOPITEM_PREFIX + "diamond2_25sp";
    public static final String ITEM_ID_DIAMOND25_SP2_V2 = SHOPITEM_PREFIX + "diamond2_25sp2";
    public static final String ITEM_ID_DIAMOND25_SP3_V2 = SHOPITEM_PREFIX + "diamond2_25sp3";
    public static final String ITEM_ID_DIAMOND25_SP4_V2 = SHOPITEM_PREFIX + "diamond2_25sp4";
    public static final String ITEM_ID_DIAMOND125_PK_V3 = SHOPITEM_PREFIX + "diamond3_125pk";
    public static final String ITEM_ID_DIAMOND250_PK_V3 = SHOPITEM_PREFIX + "diamond3_250pk";
    /**
     * Some V3 and later IDs use the short "d_" form, such as "d_250pk2", instead of a "diamond3_"
     * suffix.
     */
    public static final String ITEM_ID_DIAMOND250_PK2_V3 = SHOPITEM_PREFIX + "d_250pk2";
    public static final String ITEM_ID_DIAMOND450_PK_V3 = SHOPITEM_PREFIX + "diamond3_450pk";
    public static final String ITEM_ID_DIAMOND450_PK2_V3 = SHOPITEM_PREFIX + "d_450pk2";
    public static final String ITEM_ID_DIAMOND450_PK3_V3 = SHOPITEM_PREFIX + "d_450pk3";
    public static final String ITEM_ID_DIAMOND450_PK4_V3 = SHOPITEM_PREFIX + "d_450pk4";
    public static final String ITEM_ID_DIAMOND450_PK5 = SHOPITEM_PREFIX + "d_450pk5";
    public static final String ITEM_ID_DIAMOND450_PK6 = SHOPITEM_PREFIX + "d_450pk6";
    public static final String ITEM_ID_DIAMOND12_PK = SHOPITEM_PREFIX + "d_12pk";
    public static final String ITEM_ID_DIAMOND12_PK2 = SHOPITEM_PREFIX + "d_12pk2";

    public static final String ITEM_ID_DIAMOND5_PK = SHOPITEM_PREFIX + "d_5pk";

    /**
     * This ID is absent from itemCodeId, so getProductNameById returns an empty string for it.
     */
    public static final String ITEM_ID_ADS_REMOVER = SHOPITEM_PREFIX + "removeads";

    /**
     * The D3 group uses the "d3_" suffix form and sits at the end of both parallel arrays.
     */
    public static final String ITEM_ID_D3_20 = SHOPITEM_PREFIX + "d3_20";
    public static final String ITEM_ID_D3_50 = SHOPITEM_PREFIX + "d3_50";
    public static final String ITEM_ID_D3_108 = SHOPITEM_PREFIX + "d3_108";
    public static final String ITEM_ID_D3_250 = SHOPITEM_PREFIX + "d3_250";
    public static final String ITEM_ID_D3_490 = SHOPITEM_PREFIX + "d3_490";
    public static final String ITEM_ID_D3_24SP = SHOPITEM_PREFIX + "d3_24sp";
    public static final String ITEM_ID_D3_24SP2 = SHOPITEM_PREFIX + "d3_24sp2";
    public static final String ITEM_ID_D3_24SP3 = SHOPITEM_PREFIX + "d3_24sp3";

    public static final String ITEM_ID_D3_24SP4 = SHOPITEM_PREFIX + "d3_24sp4";

    public static final String ITEM_ID_D3_49PK = SHOPITEM_PREFIX + "d3_49pk";
    public static final String ITEM_ID_D3_49PK2 = SHOPITEM_PREFIX + "d3_49pk2";

    public static final String ITEM_ID_D3_125PK = SHOPITEM_PREFIX + "d3_125pk";
    public static final String ITEM_ID_D3_125PK2 = SHOPITEM_PREFIX + "d3_125pk2";

    public static final String ITEM_ID_D3_250PK = SHOPITEM_PREFIX + "d3_250pk";
    public static final String ITEM_ID_D3_250PK2 = SHOPITEM_PREFIX + "d3_250pk2";

    public static final String ITEM_ID_D3_450PK = SHOPITEM_PREFIX + "d3_450pk";
    public static final String ITEM_ID_D3_450PK2 = SHOPITEM_PREFIX + "d3_450pk2";
    public static final String ITEM_ID_D3_450PK3 = SHOPITEM_PREFIX + "d3_450pk3";
    public static final String ITEM_ID_D3_450PK4 = SHOPITEM_PREFIX + "d3_450pk4";
    public static final String ITEM_ID_D3_450PK5 = SHOPITEM_PREFIX + "d3_450pk5";
    public static final String ITEM_ID_D3_450PK6 = SHOPITEM_PREFIX + "d3_450pk6";

    /**
     * This is a fixed literal, not computed from itemCodeId or itemIdName. Nothing in this class
     * reads it.
     */
    public static final int PURCHASE_ITEM_COUNT = 11;

    /**
     * Order matters here, because getProductNameById uses the index found in this array to read
     * itemIdName. Both arrays hold 65 entries, so an insertion or removal must be made at the same
     * position in both, or every later product gets the wrong name.
     */
    public final static String itemCodeId[] = {
            ITEM_ID_DIAMOND5, ITEM_ID_DIAMOND25, ITEM_ID_DIAMOND50, ITEM_ID_DIAMOND108,
            ITEM_ID_DIAMOND110, ITEM_ID_DIAMOND250, ITEM_ID_DIAMOND490,
            ITEM_ID_DIAMOND47_PK, ITEM_ID_DIAMOND47_PK2, ITEM_ID_DIAMOND48_PK,
            ITEM_ID_DIAMOND48_PK2, ITEM_ID_DIAMOND125_PK, ITEM_ID_DIAMOND150_PK,
            ITEM_ID_DIAMOND250_PK, ITEM_ID_DIAMOND481_PK,
            ITEM_ID_DIAMOND48_TR,
            ITEM_ID_DIAMOND12_SP, ITEM_ID_DIAMOND12_SP2, ITEM_ID_DIAMOND12_SP3, ITEM_ID_DIAMOND12_SP4,
            ITEM_ID_DIAMOND25_V2, ITEM_ID_DIAMOND51_V2, ITEM_ID_DIAMOND110_V2, ITEM_ID_DIAMOND250_PK_V2, ITEM_ID_DIAMOND490_V2,
            ITEM_ID_DIAMOND48_PK_V2, ITEM_ID_DIAMOND48_PK2_V2, ITEM_ID_DIAMOND125_PK_V2,
            ITEM_ID_DIAMOND25_SP_V2, ITEM_ID_DIAMOND25_SP2_V2, ITEM_ID_DIAMOND25_SP3_V2, ITEM_ID_DIAMOND25_SP4_V2,
            ITEM_ID_DIAMOND125_PK_V3, ITEM_ID_DIAMOND250_PK_V3, ITEM_ID_DIAMOND250_PK2_V3, ITEM_ID_DIAMOND450_PK_V3, ITEM_ID_DIAMOND450_PK2_V3,
            ITEM_ID_DIAMOND450_PK3_V3, ITEM_ID_DIAMOND450_PK4_V3, ITEM_ID_DIAMOND450_PK5, ITEM_ID_DIAMOND450_PK6,
            ITEM_ID_DIAMOND5_PK, ITEM_ID_DIAMOND12_PK, ITEM_ID_DIAMOND12_PK2,
            ITEM_ID_D3_20, ITEM_ID_D3_50, ITEM_ID_D3_108, ITEM_ID_D3_250, ITEM_ID_D3_490,
            ITEM_ID_D3_24SP, ITEM_ID_D3_24SP2, ITEM_ID_D3_24SP3, ITEM_ID_D3_24SP4,
            ITEM_ID_D3_49PK, ITEM_ID_D3_49PK2, ITEM_ID_D3_125PK, ITEM_ID_D3_125PK2, ITEM_ID_D3_250PK, ITEM_ID_D3_250PK2,
            ITEM_ID_D3_450PK, ITEM_ID_D3_450PK2, ITEM_ID_D3_450PK3, ITEM_ID_D3_450PK4, ITEM_ID_D3_450PK5, ITEM_ID_D3_450PK6
    };

    /**
     * These are string resource names resolved at run time through ResourceUtil, not compile-time
     * resource constants. Index 0, "item_name_diamond5", names ITEM_ID_DIAMOND5.
     */
    public final static String itemIdName[] = {
            "item_name_diamond5", "item_name_diamond25", "item_name_diamond50", "item_name_diamond108",
            "item_name_diamond110", "item_name_diamond250", "item_name_diamond490",
            "item_name_diamond47_pk", "item_name_diamond47_pk2","item_name_diamond48_pk",
            "item_name_diamond48_pk2", "item_name_diamond125_pk", "item_name_diamond150_pk",
            "item_name_diamond250_pk", "item_name_diamond481_pk",
            "item_name_diamond48_tr",
            "item_name_diamond12_sp", "item_name_diamond12_sp2", "item_name_diamond12_sp3", "item_name_diamond12_sp4",
            "item_name_diamond25_v2", "item_name_diamond51_v2", "item_name_diamond110_v2", "item_name_diamond250_pk_v2", "item_name_diamond490_v2",
            "item_name_diamond48_pk_v2", "item_name_diamond48_pk2_v2", "item_name_diamond125_pk_v2",
            "item_name_diamond25_sp_v2", "item_name_diamond25_sp2_v2", "item_name_diamond25_sp3_v2", "item_name_diamond25_sp4_v2",
            "item_name_diamond125_pk_v3", "item_name_diamond250_pk_v3", "item_name_diamond250_pk2_v3", "item_name_diamond450_pk_v3", "item_name_diamond450_pk2_v3",
            "item_name_diamond450_pk3_v3", "item_name_diamond450_pk4_v3", "item_name_diamond450_pk5", "item_name_diamond450_pk6",
            "item_name_diamond5_pk", "item_name_diamond12_pk", "item_name_diamond12_pk2",
            "item_name_d3_20", "item_name_d3_50", "item_name_d3_108", "item_name_d3_250", "item_name_d3_490",
            "item_name_d3_24sp", "item_name_d3_24sp2", "item_name_d3_24sp3", "item_name_d3_24sp4",
            "item_name_d3_49pk", "item_name_d3_49pk2", "item_name_d3_125pk", "item_name_d3_125pk2", "item_name_d3_250pk", "item_name_d3_250pk2",
            "item_name_d3_450pk", "item_name_d3_450pk2", "item_name_d3_450pk3", "item_name_d3_450pk4", "item_name_d3_450pk5", "item_name_d3_450pk6"
    };

    /**
     * アプリライセンスキーの取得
     */
    public static native String getAppLicenseKey();

    /**
     * Returns the localized name for the first item whose full ID contains productId, or an empty
     * string if none does.
     */
    public static String getProductNameById(String productId, Activity activity) {
        for (int i = 0; i < itemCodeId.length; i++) {
            // This is a substring test on the full ID, and the first hit wins. For example,
            // "diamond25" matches index 1 ("…diamond25") before it reaches "…diamond250" at index
            // 5, and a bare "diamond5" stops at index 0.
            if (itemCodeId[i].contains(productId)) {
                // The log records whether activity is null and which id matched, which helps trace
                // a failed lookup.
                Logger.dLog(null, (activity == null) + "  " + productId);
                // The same index i selects the resource name. The identifier from ResourceUtil is
                // passed to getString as a string resource id, so activity must be non-null when a
                // match is found.
                return activity.getResources().getString(((ResourceUtil.getIdentifierByString(itemIdName[i]))));
            }

        }

        // This is reached when no entry contains productId, for example with the full removeads
        // ID.
        return "";
    }
}
