/*
 * Exposes a call method to JavaScript in a WebView and forwards each string it receives to the
 * Unity game object named at construction, as a CallFromJS message.
 */
package unity.bridge;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

public class JsBridge {
    public String gameObjectName;

    public JsBridge(String gameObjectName) {
        this.gameObjectName = gameObjectName;
    }

    @JavascriptInterface
    public void call(String data) {
        UnityPlayer.UnitySendMessage(this.gameObjectName, "CallFromJS", data);
    }
}
