/*
 * Builds a share chooser from a text, a URL and an optional image, tailoring the payload for some
 * target apps. share first calls createText, which fills defaultText, twitterText and facebookText
 * from the current tag and twitterFormat. It then turns the image path into a content Uri, copying
 * plain files into the cache. Next it queries every activity that accepts the base ACTION_SEND
 * intent and wraps each one not on the exclude list in a LabeledIntent aimed at that component.
 * These wrapped intents go to the system chooser as initial intents. Set the tag, format and
 * exclude list before calling share, because share reads them.
 */
package jp.valdefen.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareHelper {
    public static final String SHARE_TITLE = "共有";
    //Twitterアプリパッケージ
    public static final String TWITTER_APP_NAME = "com.twitter.android";
    //Facebookアプリパッケージ
    public static final String FACEBOOK_APP_NAME = "com.facebook.katana";
    /**
     * Holds package names whose activities are left out of the chooser's labeled list;
     * addExcludePackage keeps each name in it at most once.
     */
    public List<String> excludeList = new ArrayList<>();   //除くアプリのリスト
    public String tag;                 //タグ名
    public String defaultText;         //基本のテキスト部分(テキスト・改行・URL)
    /**
     * The {text}, {tag} and {url} placeholders are replaced in createText; any other part of the
     * format is kept as written.
     */
    public String twitterFormat = "{text}{tag}{url}";       //Twitterのフォーマッド
    public String twitterText;         //Twitter用のテキストフォーマット
    public String facebookText;        //Facebook用のテキストフォーマット

    /**
     * Excludeリストにパッケージ(アプリ)を追加
     *
     * @param packageName パッケージ
     */
    public void addExcludePackage(final String packageName) {
        if (!excludeList.contains(packageName)) {
            excludeList.add(packageName);
        }
    }

    /**
     * Excludeリストにパッケージ（アプリ）を削除
     *
     * @param packageName パッケージ名
     */
    public void removeExcludePackage(final String packageName) {
        excludeList.remove(packageName);
    }

    /**
     * タグを設定する
     *
     * @param tag タグ
     */
    public void setTag(final String tag) {
        this.tag = tag;
    }

    /**
     * Twitterのフォーマットを設定する
     *
     * @param twitterFormat Twitterのフォーマット（デフォルト："{text}{tag}{url}"）
     */
    public void setTwitterFormat(final String twitterFormat) {
        this.twitterFormat = twitterFormat;
    }

    /**
     * 共有
     *
     * @param activity  Activity
     * @param text      テキスト
     * @param url       URL
     * @param imagePath 画像パス
     */
    public void share(final Activity activity, final String text, final String url, final String imagePath) {
        //ツイートするテキストを作成
        createText(text, url);

        //画像を生成
        final Uri imageUri = createImageUri(activity, imagePath);
        //MIMEタイプを設定。画像がない場合はテキストタイプ
        final String type = imageUri == null ? "text/plain" : "image/*";

        //共有のIntentを作成
        final Intent msg = new Intent(Intent.ACTION_SEND);
        msg.setType(type);   //タイプを設定する
        // On API 19 and later, lists both image and text MIME types so that apps accepting either
        // type can match the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String[] mimeTypes = {"image/*", "text/plain"};
            msg.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        msg.putExtra(Intent.EXTRA_TEXT, defaultText);
        //画像は各アプリ用のIntentにコピーされる前に付ける
        if (imageUri != null) {
            // The stream is added to msg before the loop, because each per-app intent copies msg
            // and so inherits the image.
            msg.putExtra(Intent.EXTRA_STREAM, imageUri);
        }

        int flag = PackageManager.MATCH_DEFAULT_ONLY;
        // From API 23, MATCH_ALL also returns activities without the DEFAULT category, so more
        // share targets show up than with MATCH_DEFAULT_ONLY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PackageManager.MATCH_ALL;
        }
        final PackageManager pm = activity.getPackageManager();
        final List<ResolveInfo> resList = pm.queryIntentActivities(msg, flag);
        //存在するアプリが1つも無かった場合
        if (resList.isEmpty()) {
            //システムの共有ダイアログを表示
            activity.startActivity(Intent.createChooser(msg, SHARE_TITLE));
        } else {
            //すべての共有できるアプリ用のIntentを保持するリスト
            List<LabeledIntent> allIntents = new ArrayList<>();

            //表示名でソートを行う
            Collections.sort(resList, new ResolveInfo.DisplayNameComparator(activity.getPackageManager()));
            //全部分解して全てのIntentを取得
            for (final ResolveInfo res : resList) {
                //excludeリストに含まれる場合には除く
                if (excludeList.contains(res.activityInfo.packageName)) {
                    continue;
                }
                //各Intent
                Intent loopIntent = new Intent(msg);

                // Each loopIntent is copied from msg, so it already carries the image's EXTRA_STREAM.
                final String packageName = res.activityInfo.packageName;
                //テキストを付け加えるアプリは引っ張ってきたいテキスト情報を送る
                switch (packageName) {
                    //画像のみ、文章のみになるので特別処理
                    case TWITTER_APP_NAME:
                        // This package gets the formatted text with tag in place of defaultText;
                        // any image stream copied from msg stays attached.
                        loopIntent.putExtra(Intent.EXTRA_TEXT, twitterText);
                        break;
                    case FACEBOOK_APP_NAME:
                        // With an image, this package keeps the copied default text and image
                        // type; without one, it is sent only the URL as plain text.
                        if (imageUri == null) {
                            //画像が無い場合はテキストのみにしてデータを送る
                            loopIntent.setType("text/plain");
                            loopIntent.putExtra(Intent.EXTRA_TEXT, facebookText);
                        }
                        break;
                }
                // Pinning the exact component makes each labeled entry open that activity directly
                // instead of resolving the intent again.
                loopIntent.setClassName(packageName, res.activityInfo.name);
                // The label and icon come from the resolved activity, and packageName is the
                // source package the LabeledIntent reports.
                allIntents.add(new LabeledIntent(loopIntent, packageName, res.loadLabel(pm), res.icon));
            }
            // 最後に一番前に送る本来起動するはずのIntentを取得
            Intent chooser;
            // On API 29 and later the base msg is the chooser's target and every labeled intent is
            // passed as an initial intent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                chooser = msg;
            } else {
                // Before Q the last labeled intent becomes the chooser target and is removed from
                // the list so it is not shown twice; when the exclude list left none, msg is used.
                chooser = allIntents.isEmpty() ? msg : allIntents.remove(allIntents.size() - 1);
            }
            // chooser実行Intentを生成. Intent.getExtras()にEXTRA_INITIAL_INTENTSとしてリストを追加.
            chooser = Intent.createChooser(chooser, SHARE_TITLE);
            // The cast to Parcelable[] matches the array type expected for EXTRA_INITIAL_INTENTS;
            // an empty array is allowed when everything was excluded.
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, (Parcelable[]) allIntents.toArray(new LabeledIntent[allIntents.size()]));
            activity.startActivity(chooser);
        }
    }

    /**
     * Share用テキストを生成
     */
    private void createText(String text, String url) {
        final String lineSeparator = System.getProperty("line.separator");
        //テキストの改行部分
        StringBuilder stringBuilder = new StringBuilder();
        // For example, text "Hi" and url "U" give "Hi", a line separator, then "U"; with only a
        // url, the result starts with the separator.
        if (text != null && !text.isEmpty()) {
            stringBuilder.append(text);
        }
        if (url != null && !url.isEmpty()) {
            stringBuilder.append(lineSeparator).append(url);
        }
        //デフォルトのテキスト
        defaultText = stringBuilder.toString();

        // Each part gets a leading space and the result is trimmed; with the default format, text
        // "Hi", tag "T" and url "U" become "Hi #T U".
        String replaceText = text != null ? " " + text : "";
        String replaceUrl = url != null ? " " + url : "";
        String replaceTag = tag != null ? " #" + tag : "";
        twitterText = twitterFormat.replace("{text}", replaceText).replace("{url}", replaceUrl).replace("{tag}", replaceTag).trim();

        //Facebook用
        facebookText = url;
    }

    /**
     * 画像のUriを生成
     *
     * @param context Context
     * @param path    画像パス
     * @return 画像のUri
     */
    private Uri createImageUri(Context context, String path) {
        // A null or empty path yields null, which makes share send plain text with no stream.
        if (path == null || path.equals("")) {
            return null;
        }
        Uri uri = Uri.parse(path);
        //content:// から始まっている場合にはそのまま
        if ("content".equals(uri.getScheme())) {
            return uri;
        }
        //一時的な画像ファイルを生成
        File file = saveTemporaryFile(context, path);
        //コンテンツプロバイダから
        return file != null ? FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file) : null;
    }

    /**
     * 画像ファイルを一時ファイルとしてコピー
     *
     * @param context Context
     * @param path    画像パス
     * @return File ファイル
     */
    private File saveTemporaryFile(Context context, String path) {
        //cacheディレクトリ
        final File cacheDir = new File(context.getCacheDir(), "share");
        // If the share folder can't be created, null is returned and sharing falls back to text
        // only.
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdir()) {
                return null;
            }
        }
        // Keeps the source file's extension, if it has one, in the copy's name.
        String name = new File(path).getName();
        // Only the file name is searched for a dot: "dir/a.b.png" gives ".png", and a name with no
        // dot gives an empty extension.
        String ext = name.contains(".") ? name.substring(name.lastIndexOf(".")) : "";
        //コピー先のファイル
        final File sharePhotoFile = new File(cacheDir, "image" + ext);
        final File readFile = new File(path);

        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
            fromChannel = new FileInputStream(readFile).getChannel();
            toChannel = new FileOutputStream(sharePhotoFile).getChannel();
            // Copies the whole source, from position 0 up to its current size, into the cache
            // file.
            toChannel.transferFrom(fromChannel, 0, fromChannel.size());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // An unreadable source or failed write returns null, so share proceeds without an
            // image.
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Both channels are closed even after an error; a failure while closing is ignored and
            // does not change the return value.
            if (fromChannel != null) {
                try {
                    fromChannel.close();
                } catch (IOException ignored) {
                }
            }
            if (toChannel != null) {
                try {
                    toChannel.close();
                } catch (IOException ignored) {
                }
            }
        }

        //コピーが終わったら
        return sharePhotoFile;
    }
}
