/*
 * Tests the sharing and media helpers against one launched StartActivity. ShareHelper builds a
 * system chooser for text or an image, with per-target intents when share targets are registered
 * through canShare. ImagePicker and BitmapLoader return a picked image URI and a shrunk, rotated
 * base64 image. SiwaClient runs a login page in a WebView and answers through a JavaScript
 * interface. BrightnessController and JsBridge are covered last. Every listener appends a string
 * to heard, so assertions check both the content and the order of callbacks.
 */
package jp.valdefen.share;

import static jp.valdefen.TestSupport.app;
import static jp.valdefen.TestSupport.idle;
import static jp.valdefen.TestSupport.launch;
import static jp.valdefen.TestSupport.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import jp.valdefen.TestSupport;
import jp.valdefen.app.StartActivity;
import jp.valdefen.imagepicker.BitmapLoader;
import jp.valdefen.imagepicker.ImagePicker;
import jp.valdefen.screenbrightness.BrightnessController;
import jp.valdefen.siwa.OnLoginListener;
import jp.valdefen.siwa.SiwaClient;
import unity.bridge.JsBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class ShareAndMediaTest {
    private StartActivity activity;
    /**
     * One list per test, because JUnit creates a new instance of the test class for each test. The
     * entries are "picked …", "cancel", loader output, or "result message" from logins.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void setUp() {
        TestSupport.reset();
        activity = launch();
    }

    private void canShare(String packageName) {
        // Registers one app that answers a text/plain ACTION_SEND, labelled with its package name,
        // so ShareHelper finds it as a target.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        info.nonLocalizedLabel = packageName;
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(send, info);
    }

    private File pngFile(String name, int width, int height) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        // Writes a real PNG of the given size into the files directory, so the loader has actual
        // pixels to decode.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    // ---- ShareHelper

    @Test
    public void sharesTextThroughTheSystemChooser() {
        // A null image path makes this a plain text share.
        new ShareHelper().share(activity, "High score!", "https://game.example", null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // The message and URL are joined by the platform line separator.
        assertEquals("High score!" + System.getProperty("line.separator") + "https://game.example", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharesAnImageCopyAsAContentUriWithEveryTarget() throws Exception {
        File image = new File(activity.getFilesDir(), "score.png");
        // Three arbitrary bytes are enough, because the file is only copied and never decoded.
        Files.write(image.toPath(), new byte[] { 9, 8, 7 });
        // The expected URI has a fixed name, share/image.png, whatever the source file is called.
        Uri shared = Uri.parse("content://jp.valdefen.appbase.fileprovider/share/image.png");
        new ShareHelper().share(activity, "High score!", null, image.getPath());
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        assertEquals(shared, send.getParcelableExtra(Intent.EXTRA_STREAM));
        File copy = new File(activity.getCacheDir(), "share/image.png");
        // The copy under cacheDir/share has the same bytes as the source.
        assertArrayEquals(new byte[] { 9, 8, 7 }, Files.readAllBytes(copy.toPath()));

        canShare("com.example.mail");
        canShare("com.example.chat");
        new ShareHelper().share(activity, "High score!", null, image.getPath());
        Parcelable[] targets = shadowOf(activity).getNextStartedActivity().getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        // Two registered targets give two initial intents, and each one carries the same stream
        // URI.
        assertEquals(2, targets.length);
        for (Parcelable target : targets) {
            assertEquals(shared, ((Intent) target).getParcelableExtra(Intent.EXTRA_STREAM));
        }
        try {
            // The source sits in the files directory, outside the provider's cache root, so the
            // provider refuses it. This shows that the image can only be shared as the copy.
            FileProvider.getUriForFile(activity, "jp.valdefen.appbase.fileprovider", image);
            throw new AssertionError("a file outside the configured paths was shared");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void twitterGetsItsOwnTextAndExcludedAppsAreLeftOut() {
        canShare(ShareHelper.TWITTER_APP_NAME);
        canShare("com.example.mail");
        canShare("com.example.excluded");
        ShareHelper helper = new ShareHelper();
        helper.setTag("puzzle");
        helper.addExcludePackage("com.example.excluded");
        helper.share(activity, "High score!", "https://game.example", null);

        // Three targets are registered and one is excluded, so two remain.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Parcelable[] targets = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        List<String> packages = new ArrayList<String>();
        String twitterText = null;
        for (Parcelable target : targets) {
            Intent intent = (Intent) target;
            packages.add(intent.getComponent().getPackageName());
            if (ShareHelper.TWITTER_APP_NAME.equals(intent.getComponent().getPackageName())) {
                twitterText = intent.getStringExtra(Intent.EXTRA_TEXT);
            }
        }
        assertEquals(2, packages.size());
        assertTrue(packages.contains("com.example.mail"));
        // That target's text is the message, a space, '#' plus the tag, a space, then the URL.
        assertEquals("High score! #puzzle https://game.example", twitterText);
    }

    // ---- ImagePicker and BitmapLoader

    private ImagePicker recordingPicker() {
        ImagePicker picker = new ImagePicker();
        picker.setImagePickerListener(new ImagePicker.ImagePickerListener() {
            @Override
            public void onPicked(String uriString) {
                // Records which URI the picker delivered.
                heard.add("picked " + uriString);
            }

            @Override
            public void onCancel() {
                heard.add("cancel");
            }
        });
        return picker;
    }

    @Test
    public void pickedImageReachesThePickerListener() {
        // This picker is never opened. heard ends up with one entry per result, so the listener of
        // a picker that was never opened hears nothing.
        recordingPicker();
        ImagePicker picker = recordingPicker();
        picker.open(activity);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/1")));
        activity.onActivityResult(pick.requestCode, Activity.RESULT_CANCELED, null);
        // A request code that is not the picker's is ignored, so the third result adds nothing.
        activity.onActivityResult(12345, Activity.RESULT_OK, null);
        idle();
        assertEquals(Arrays.asList("picked content://media/external/images/1", "cancel"), heard);
    }

    @Test
    public void cameraPhotoWithoutDataIsTheSavedEntry() {
        ImagePicker picker = recordingPicker();
        picker.openCamera(activity);
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The file URI that the camera was told to write to.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

        // A camera result with null data is reported as the EXTRA_OUTPUT URI.
        activity.onActivityResult(ImagePicker.REQUEST_CAMERA_PICK, Activity.RESULT_OK, null);
        idle();
        picker.dispose();
        // After dispose, a further result reaches no listener.
        activity.onActivityResult(ImagePicker.REQUEST_CAMERA_PICK, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("picked " + output), heard);
    }

    private String loadBitmap(File file, int maxSize) {
        // Runs AsyncTask work inline on the calling thread, so the load has finished by the time
        // idle() returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        BitmapLoader.load(activity, Uri.fromFile(file).toString(), maxSize, new BitmapLoader.BitmapLoaderListener() {
            @Override
            public void onFinished(String data) {
                heard.add(data);
            }
        });
        idle();
        // Removes the single result and leaves heard empty; it throws if the listener was never
        // called.
        return heard.remove(0);
    }

    private Bitmap decode(String base64) {
        // The loader's output is a base64 (NO_WRAP) encoded image, which is decoded back to check
        // its size.
        byte[] png = Base64.decode(base64, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    @Test
    public void loadsAnImageShrunkToMaxSize() throws Exception {
        Bitmap loaded = decode(loadBitmap(pngFile("wide.png", 400, 200), 100));
        // 400x200 with a max of 100 becomes 100x50: the longer side is fitted and the aspect ratio
        // kept.
        assertEquals(100, loaded.getWidth());
        assertEquals(50, loaded.getHeight());
    }

    @Test
    public void loadTurnsTheImageByItsExifOrientation() throws Exception {
        File jpeg = new File(activity.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // A max of 0 is passed, and the result keeps the 60x20 pixel count, so no shrinking is
        // applied.
        Bitmap loaded = decode(loadBitmap(jpeg, 0));
        assertEquals(20, loaded.getWidth());
        // The EXIF rotate-90 tag turns 60x20 into 20x60.
        assertEquals(60, loaded.getHeight());
    }

    @Test
    public void unreadableImageLoadsAsEmpty() {
        // A missing file gives "" instead of an exception.
        assertEquals("", loadBitmap(new File(activity.getFilesDir(), "absent.png"), 100));
    }

    @Test
    public void sampleSizeIsAPowerOfTwoBelowTheRatio() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        // 4000/1000 is 4, yet the expected sample size is 2.
        assertEquals(2, BitmapLoader.calculateInSampleSize(options, 1000));
        options.outWidth = 500;
        options.outHeight = 400;
        // An image already under the max gets 1, which means no subsampling.
        assertEquals(1, BitmapLoader.calculateInSampleSize(options, 1000));
    }

    // ---- SiwaClient

    private OnLoginListener recordLogin() {
        return new OnLoginListener() {
            @Override
            public void onLogin(int result, String message) {
                // Stores the result code, a space, then the message, so an empty message leaves a
                // trailing space.
                heard.add(result + " " + message);
            }
        };
    }

    @Test
    public void invalidLoginArgumentsAreRefused() {
        SiwaClient client = new SiwaClient(activity);
        client.login("", "login.game.example", "user-1", recordLogin());
        client.login("jp.valdefen.app", "not a domain", "user-1", recordLogin());
        // An empty client id and a domain containing spaces are each refused with an empty
        // message.
        assertEquals(Arrays.asList(SiwaClient.RESULT_INVALID_ARGUMENT + " ", SiwaClient.RESULT_INVALID_ARGUMENT + " "), heard);
    }

    @Test
    public void loginPageAnswersThroughPostMessage() throws Exception {
        SiwaClient client = new SiwaClient(activity);
        client.login("jp.valdefen.app", "login.game.example", "user-1", recordLogin());
        // The field is read directly to reach the login WebView.
        WebView webView = client.mWebView;
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView is attached to the first child of the activity's content view.
        assertSame(root, webView.getParent());
        // The URL is https on the domain, with path segments app/v1, the client id, login and the
        // user id, followed by a t query parameter.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://login.game.example/app/v1/jp.valdefen.app/login/user-1?t="));

        Object page = shadowOf(webView).getJavascriptInterface(SiwaClient.JAVASCRIPT_INTERFACE_NAME);
        // Called through reflection, since the interface's class is not visible to the test.
        page.getClass().getMethod("postMessage", String.class).invoke(page, "id-token");
        // A second post after the login has finished is ignored.
        page.getClass().getMethod("postMessage", String.class).invoke(page, "late");
        assertEquals(Arrays.asList(SiwaClient.RESULT_SUCCESS + " id-token"), heard);
        // A successful answer also removes the WebView from the layout.
        assertNull(webView.getParent());
    }

    @Test
    public void emptyAnswerIsALoginErrorAndBackCancels() throws Exception {
        SiwaClient client = new SiwaClient(activity);
        // A null user id is accepted and is not an invalid argument.
        client.login("jp.valdefen.app", "login.game.example", null, recordLogin());
        Object page = shadowOf(client.mWebView).getJavascriptInterface(SiwaClient.JAVASCRIPT_INTERFACE_NAME);
        // An empty answer from the page means a login error.
        page.getClass().getMethod("postMessage", String.class).invoke(page, "");

        client.login("jp.valdefen.app", "login.game.example", "user-1", recordLogin());
        WebView webView = client.mWebView;
        // A second login on the same client works, and a back key press on its page cancels it.
        shadowOf(webView).getWebViewClient().shouldOverrideKeyEvent(webView, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Arrays.asList(SiwaClient.RESULT_ERROR_LOGIN + " ", SiwaClient.RESULT_CANCEL + " "), heard);
    }

    @Test
    public void onlyAFailedPageEndsTheLogin() {
        SiwaClient client = new SiwaClient(activity);
        client.login("jp.valdefen.app", "login.game.example", "user-1", recordLogin());
        WebView webView = client.mWebView;
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(false), null);
        // An error on a request that is not for the main frame ends nothing.
        assertTrue(heard.isEmpty());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request(true), null);
        assertEquals(Arrays.asList(SiwaClient.RESULT_ERROR_LOGIN + " "), heard);
    }

    private static WebResourceRequest request(final boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> mainFrame);
    }

    // ---- BrightnessController and JsBridge

    @Test
    public void brightnessOfTheWindowAndTheSystem() {
        BrightnessController brightness = new BrightnessController(activity);
        brightness.setBrightness(0.25f);
        // idle() runs before the read, so the window update has been applied.
        idle();
        assertEquals(0.25f, brightness.getBrightness(), 0f);

        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 51);
        // 51 out of the 0–255 range is 0.2.
        assertEquals(0.2f, brightness.getSystemBrightness(), 0.001f);
        Settings.System.putInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
        assertTrue(brightness.isAutoMode());
    }

    @Test
    public void pageCallsReachTheNamedGameObject() {
        new JsBridge("WebViewObject").call("{\"event\":\"close\"}");
        // The payload is passed unchanged to CallFromJS on the game object named in the
        // constructor.
        assertEquals(Arrays.asList("WebViewObject.CallFromJS({\"event\":\"close\"})"), unity());
    }
}
