/*
 * Reads and changes the brightness of one Activity's window, and reads the system-wide brightness
 * settings. setBrightness posts its window change to the main looper, so it can be called from any
 * thread. The getters read at once, so getBrightness may not yet show a change that is still
 * queued.
 */
package jp.valdefen.screenbrightness;

import android.app.Activity;
import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Window;
import android.view.WindowManager;

public class BrightnessController {

    public final Handler uiHundler = new Handler(Looper.getMainLooper());

    public ContentResolver mConResolver;
    public Window mWindow;

    /*
     * コンストラクタ
     */
    public BrightnessController(Activity activity) {
        mWindow = activity.getWindow();
        mConResolver = activity.getContentResolver();
    }

    /**
     * 端末の明るさを変更
     *
     * @param brightness 画面の明るさ
     */
    public void setBrightness(final float brightness) {
        // UIスレッドを利用
        uiHundler.post(new Runnable() {
            @Override
            public void run() {
                // ウィンドウの設定を書き変える
                WindowManager.LayoutParams attr = mWindow.getAttributes();
                // 画面の明るさの設定
                attr.screenBrightness = brightness;
                // ウィンドウの表示設定
                mWindow.setAttributes(attr);
            }
        });
    }


    /*
     * アプリ内の画面の明るさを取得
     */
    public float getBrightness() {
        // Returns only this window's override, not the system level; with no override set this is
        // the platform's negative BRIGHTNESS_OVERRIDE_NONE.
        return mWindow.getAttributes().screenBrightness;
    }

    /*
     * システムの明るさを取得
     */
    public float getSystemBrightness() {
        int value;
        try {
            value = Settings.System.getInt(mConResolver, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting counts as full brightness, so the method then returns 1.0.
            value = 255;
        }
        // Scales the 0 to 255 setting into 0.0 to 1.0; for example, 128 gives about 0.502.
        return (float) (value / 255.0f);
    }

    /*
     * 明るさの自動調整モードかどうか判定
     */
    public boolean isAutoMode() {
        int mode;
        try {
            mode = Settings.System.getInt(mConResolver, Settings.System.SCREEN_BRIGHTNESS_MODE);
        } catch (Settings.SettingNotFoundException e) {
            // A missing mode is treated as manual, so isAutoMode then returns false.
            mode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
        }
        return mode == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }
}
