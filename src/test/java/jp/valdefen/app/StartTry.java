/*
 * Builds StartActivity from the launcher intent the package manager resolves for this package,
 * then prints three things in turn: the content view tree, each message sent to Unity formatted as
 * receiver.method("argument"), and whatever the native core log drains. An empty message list is
 * printed as "(nothing yet)".
 */
package jp.valdefen.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.linecorp.nova.android.NovaCoreLog;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Not a test: the README's start command. Launches StartActivity from its launcher intent and
 * prints what its screen holds and the messages the Unity stand-in received.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTry {

    @Test
    public void start() {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher entry comes from the manifest, so the printed component name shows which
        // activity it marks.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();

        System.out.println("Started " + launch.getComponent().flattenToShortString());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
        System.out.println("Unity received:");
        // Each entry is three strings: receiver, method and argument.
        for (String[] message : UnityPlayer.messages) {
            System.out.println("  " + message[0] + "." + message[1] + "(\"" + message[2] + "\")");
        }
        if (UnityPlayer.messages.isEmpty()) {
            System.out.println("  (nothing yet)");
        }
        System.out.println("Native core received: " + NovaCoreLog.drain());
    }

    /**
     * Prints one line per view, depth-first, indented two spaces per level: class name, resource
     * entry name when an id is set, text for any TextView, and "(hidden)" for any visibility other
     * than VISIBLE.
     */
    private static void print(View view, String indent) {
        String id = view.getId() == View.NO_ID ? "" : " #" + view.getResources().getResourceEntryName(view.getId());
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + shown);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
