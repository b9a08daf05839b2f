/*
 * Stand-in for the Unity engine's player, which is not rebuilt here: an empty view that the
 * activity hosts and that takes the lifecycle and input calls, and a record of every message sent
 * to the game with UnitySendMessage, for a test or a try to read.
 */
package com.unity3d.player;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** Every message sent to the game, as {object, method, argument}, in order. */
    public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

    /** The input the game received. */
    public final List<InputEvent> input = new ArrayList<InputEvent>();
    public boolean paused = true;
    private final Bundle settings = new Bundle();

    public UnityPlayer(Context context) {
        super(context);
    }

    /**
     * Only records the message, unlike Unity, which calls the method on the named game object.
     */
    public static void UnitySendMessage(String gameObject, String method, String argument) {
        messages.add(new String[] { gameObject, method, argument });
    }

    public Bundle getSettings() {
        return settings;
    }

    public View getView() {
        return this;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void configurationChanged(Configuration configuration) {
    }

    public void windowFocusChanged(boolean hasFocus) {
    }

    public boolean injectEvent(InputEvent event) {
        input.add(event);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return injectEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return injectEvent(event);
    }
}
