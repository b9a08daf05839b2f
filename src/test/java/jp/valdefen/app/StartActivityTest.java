package jp.valdefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.valdefen.util.ResourceUtil;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startsFromLauncherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class, launch).setup().get();

        ViewGroup unityLayout = activity.findViewById(ResourceUtil.getIdentifierById("UnityLayout"));
        assertSame(unityLayout, activity.mUnityPlayer.getParent());
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(nm.getNotificationChannel("notices"));
    }

    @Test
    public void deepLinkGivesStartParam() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("examplegame://host/path?x=1"));
        Robolectric.buildActivity(StartActivity.class, view).setup();
        assertEquals("/path?x=1", AppHelper.GetStartParam());
    }
}
