/*
 * Holds the shared state and the steps that answer a web page's file input. Callers store the
 * callback, chooser params, context and web view before openFileChooser. startFileChooser reads
 * the params to get mime types and the multiple and capture flags. It then starts the camera
 * directly, shows a dialog offering camera or file picker, or opens the picker alone. Picker and
 * camera both use request code 1001 and the camera permission request uses 1002, so
 * FileChooserPlugin finishes every path. The camera path records its output Uri in cameraPhotoPath
 * before launch so the result handler can use it.
 */
package app.webview;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import android.app.Activity;

public final class FileChooserUtils {
    public static ValueCallback<Uri[]> getFilePathCallback() {
        return FileChooserUtils.filePathCallback;
    }

    /**
     * The page's pending callback; each path ends by answering it with Uris or null and then
     * setting it back to null.
     */
    public static ValueCallback<Uri[]> filePathCallback = null;

    public static void setFilePathCallback(ValueCallback<Uri[]> valueCallback) {
        filePathCallback = valueCallback;
    }

    public static String getCameraPhotoPath() {
        return FileChooserUtils.cameraPhotoPath;
    }

    /**
     * Content Uri string of the camera output file, written by getPictureIntent before the camera
     * starts.
     */
    public static String cameraPhotoPath;

    public static void setCameraPhotoPath(String cameraPhotoPath) {
        FileChooserUtils.cameraPhotoPath = cameraPhotoPath;
    }

    public static Context getContext() {
        return FileChooserUtils.context;
    }

    /**
     * Used for permission checks, package manager lookups, the choice dialog and file deletion.
     */
    public static Context context = null;


    public static void setContext(Context context) {
        FileChooserUtils.context = context;
    }

    /**
     * Must be set before startFileChooser; while null, that method returns without launching
     * anything.
     */
    public static WebChromeClient.FileChooserParams fileChooserParams = null;

    public static void setFileChooserParams(WebChromeClient.FileChooserParams fParams) {
        fileChooserParams = fParams;
    }

    /**
     * Reloaded by the plugin after a location permission grant.
     */
    public static WebView webView = null;

    public static WebView getWebView() {
        return FileChooserUtils.webView;
    }

    public static void setWebView(WebView webView) {
        FileChooserUtils.webView = webView;
    }

    /**
     * ファイル選択処理を開始
     *
     * @param activity アクティビティ
     * @param context  コンテキスト
     */
    public static void openFileChooser(Activity activity, Context context) {

        FileChooserUtils.startFileChooser(activity, context);
    }

    /**
     * Public entry used by the plugin to start the camera once permission arrives.
     */
    public static boolean launchPictureIntent(Activity activity, Context context) {
        return startPictureIntent(activity, context);
    }

    /**
     * カメラパーミッションのチェック
     *
     * @param activity Androidが提供するアプリの基本機能
     * @param context  コンテキスト
     * @return カメラパーミッションのチェック
     */
    public static boolean checkCameraPermission(Activity activity, Context context) {
        FileChooserHelper.log("call method checkPermissionCamera");

        // Starts true and turns false only when permission is missing and a request was sent. If
        // the check throws, the exception is logged and true is returned.
        boolean checkSelfPermissionFlg = true;

        try {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                FileChooserHelper.log("checkSelfPermission");
                // Code 1002 is the one the plugin's permission handler treats as the camera case.
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 1002);
                checkSelfPermissionFlg = false;
            }
        } catch (Exception e) {
            FileChooserHelper.log(e);
        }
        return checkSelfPermissionFlg;
    }

    /**
     * 画像ファイルの作成
     *
     * @param activity Androidが提供するアプリの基本機能
     * @param context  コンテキスト
     * @return Uri
     * @throws IOException エラー
     */
    public static Uri createImageFile(Activity activity, Context context) throws IOException {
        FileChooserHelper.log("call method createImageFile");

        // The pattern gives a prefix of 8 date digits, an underscore and 6 time digits.
        // createTempFile then adds random digits and ".jpg", so repeated shots in the same second
        // still get distinct names.
        @SuppressLint("SimpleDateFormat") String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // 画像ファイル名の設定
        String imageFileName = timeStamp + "_";

        // 保存先 /storage/emulated/0/Android/data/<パッケージ>/files
        File storageDir = activity.getApplicationContext().getExternalFilesDir(null);
        // 一時ファイルの作成  <保存先>/YYYYMMDD_HHMMSS_<乱数>.jpg
        File file = File.createTempFile(imageFileName, ".jpg", storageDir);

        // Must match a FileProvider authority declared for the app, with paths covering the
        // external files dir. Otherwise getUriForFile throws, and getPictureIntent catches that
        // and returns null.
        String authority = activity.getApplicationContext().getPackageName() + ".fileprovider";
        FileChooserHelper.log("fileProviderAuthority: " + authority);
        // Returns a content Uri rather than a file path, which is why deleteFile removes it
        // through the ContentResolver.
        return FileProvider.getUriForFile(context, authority, file);
    }

    /**
     * ファイルを削除する
     *
     * @param uri     ファイルのUri
     * @param context コンテキスト
     * @return 削除できた場合true
     */
    public static boolean deleteFile(String uri, Context context) {
        FileChooserHelper.log("call method deleteFile");

        // Without a context nothing is attempted and false is returned.
        if (context == null) {
            return false;
        }

        try {
            // Delete returns the number of rows removed, so any count above zero counts as
            // deleted. Any exception is logged and gives false.
            int resultDelete = context.getContentResolver().delete(Uri.parse(uri), null, null);
            FileChooserHelper.log("resultDelete: " + resultDelete);
            return resultDelete > 0;
        } catch (Exception e) {
            FileChooserHelper.log(e);
            return false;
        }
    }

    /**
     * カメラの起動準備、画像ファイルの作成
     *
     * @param activity Androidが提供するアプリの基本機能
     * @param context  コンテキスト
     * @return Intent
     */
    public static Intent getPictureIntent(Activity activity, Context context) {
        FileChooserHelper.log("call method getPictureIntent");

        // カメラが使用可能かチェック
        ComponentName componentName = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.getPackageManager());
        // No app can handle image capture, so null is returned and no file is created.
        if (componentName != null) {
            // カメラの起動Intentの用意
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 撮影後の画像を保存する用意
            // 判定用
            Uri photoUri = null;
            // Any failure creating the file leaves photoUri null, so null is returned and callers
            // fall back to the picker.
            try {
                // 画像ファイルの作成
                photoUri = createImageFile(activity, context);
            } catch (Exception e) {
                FileChooserHelper.log("error");
                FileChooserHelper.log(e);
            }
            FileChooserHelper.log("photoUri:" + photoUri);
            if (photoUri != null) {
                // Stored before the intent is returned so the 1001 result handler can use it when
                // the camera returns no data Uri.
                FileChooserUtils.setCameraPhotoPath(photoUri.toString());
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                return takePictureIntent;
            }
        }
        return null;
    }

    /**
     * ファイル選択のアプリを起動
     *
     * @param activity Androidが提供するアプリの基本機能
     * @param mimeTypes  マイムタイプ
     * @param multipleFlg ファイルは複数か否か
     * @return 常にtrue
     */
    public static boolean startContentIntent(Activity activity, String[] mimeTypes, boolean multipleFlg) {
        FileChooserHelper.log("call method startContentIntent");
        // CATEGORY_OPENABLE limits results to content that can be opened as a stream.
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);

        // 全ファイルを選択対象にする
        contentSelectionIntent.setType("*/*");
        // Honoured only by pickers that support multiple selection; results then come back in
        // clipData.
        contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multipleFlg);

        // mime typesの指定
        if (mimeTypes != null) {
            contentSelectionIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }

        // Shares code 1001 with the camera; the plugin tells them apart by whether the result
        // carries data.
        activity.startActivityForResult(contentSelectionIntent, 1001);
        // Launch failures are not detected, so this always reports success.
        return true;
    }

    /**
     * ファイル選択またはカメラの起動
     *
     * @param activity Androidが提供するアプリの基本機能
     * @param context  コンテキスト
     */
    public static void startFileChooser(Activity activity, Context context) {
        FileChooserHelper.log("call method startFileChooser");
        // Returns before touching the callback, so a pending callback stays unanswered.
        if (FileChooserUtils.fileChooserParams == null) {
            return;
        }
        WebChromeClient.FileChooserParams fileChooserParams = FileChooserUtils.fileChooserParams;
        FileChooserHelper.log("mFileChooserParams.mode: " + fileChooserParams.getMode());
        String acceptTypesString = Arrays.toString(fileChooserParams.getAcceptTypes());    // 配列内容を文字列に見える化
        FileChooserHelper.log("mFileChooserParams.acceptTypes: " + acceptTypesString);
        FileChooserHelper.log("mFileChooserParams.isCaptureEnabled: " + fileChooserParams.isCaptureEnabled());

        // ファイルは複数か否か
        AtomicBoolean multipleFlg = new AtomicBoolean();
        // True when the input element asks for direct capture.
        boolean captureFlg = fileChooserParams.isCaptureEnabled();

        // ファイル選択のモード（MODE_OPEN_MULTIPLEの場合は複数選択）
        if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
            multipleFlg.set(true);
        }
        FileChooserHelper.log("multipleFlg: " + multipleFlg.get());
        FileChooserHelper.log("captureFlg: " + captureFlg);

        // 受け入れるマイムタイプ
        AtomicReference<String[]> mimeTypes = new AtomicReference<>();
        // Both default to true, so when accept types are absent or parsing fails the camera is
        // still offered.
        boolean isAccept = true;
        boolean mimePictureFlg = true;
        // Check, if accept-type is set
        try {
            int isAcceptMimetypeCount = 0;
            for (String acceptType : fileChooserParams.getAcceptTypes()) {
                // Entries that are empty or exactly "[]" are ignored. For example, an array
                // holding only an empty string gives a count of 0, so isAccept is false and
                // mimeTypes stays null.
                if (!"[]".equals(acceptType) && acceptType.length() > 0) {
                    isAcceptMimetypeCount++;
                }
            }
            isAccept = isAcceptMimetypeCount > 0;

            if (isAccept) {
                // If toMimeTypes returns null, mimeTypes stays null (picker shows all types) and
                // mimePictureFlg stays true.
                mimeTypes.set(FileChooserHelper.toMimeTypes(fileChooserParams.getAcceptTypes()));
                if (mimeTypes.get() != null) {
                    String mimeTypesString = Arrays.toString(mimeTypes.get());    // 配列内容を文字列に見える化
                    FileChooserHelper.log("mimeTypes: " + mimeTypesString);

                    // mimeTypes内に、写真のmimeTypeが存在するか判定
                    mimePictureFlg = FileChooserHelper.isPictureMimeType(mimeTypes.get());
                    FileChooserHelper.log("mimePictureFlg: " + mimePictureFlg);
                }
            }
        } catch (Exception e) {
            // Flags keep whatever values they had when the exception occurred; mimeTypes may be
            // null or already set.
            FileChooserHelper.log(e);
        }

        // Checked separately from the mime types; the camera option needs both a picture mime type
        // and a capture app.
        boolean pictureEquipFlg = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(context.getPackageManager()) != null;
        boolean mimePictureEquipFlg = (mimePictureFlg && pictureEquipFlg);
        FileChooserHelper.log("pictureEquipFlg: " + pictureEquipFlg);
        FileChooserHelper.log("mimePictureEquipFlg: " + mimePictureEquipFlg);

        // captureFlgはinputタグに"capture"が付与されている場合にtrueとなる
        // 例えば下記の場合はtrueとなる
        // input type="file" accept="image/*" capture
        if (captureFlg && mimePictureEquipFlg) {
            // If permission is missing it is requested here, and the flow resumes in the plugin's
            // 1002 handler.
            boolean checkSelfPermissionFlg = checkCameraPermission(activity, context);
            FileChooserHelper.log("checkSelfPermissionFlg: " + checkSelfPermissionFlg);
            // カメラパーミッションの許可を得ていない場合は、この処理は終了。
            // （パーミッションが付与された後はonRequestPermissionsResultからカメラが起動される）
            if (!checkSelfPermissionFlg) {
                // Returns with the callback still pending; the permission result later starts the
                // camera or ends the request with null.
                return;
            }
            // カメラを直接起動
            boolean cameraStarted = startPictureIntent(activity, context);
            // If the camera cannot start, for example because the output file could not be
            // created, execution falls through to the dialog path.
            if (cameraStarted) {
                FileChooserHelper.log("直接起動");
                return;
            }
        }

        FileChooserHelper.log("選択肢パターン");
        // "ファイルを選択" is always added, so the list has one or two entries. A single entry means no
        // camera option, and the picker opens without a dialog.
        java.util.List<String> dialogItems = new ArrayList<>();
        if (mimePictureEquipFlg) {
            dialogItems.add("写真を撮る");
        }
        dialogItems.add("ファイルを選択");
        if (dialogItems.size() <= 1) {
            startContentIntent(activity, mimeTypes.get(), multipleFlg.get());
        } else {
            String[] dialogArray = dialogItems.toArray(new String[0]);
            // AlertDialog インスタンス化
            // AlertDialog.Builder でインスタンスを作成
            new AlertDialog.Builder(context)
                    .setOnCancelListener((DialogInterface dialog) -> {
                        // Cancelling by back or outside tap answers the page with null so it is
                        // not left waiting. Picking an item dismisses the dialog without calling
                        // this listener.
                        FileChooserHelper.log("AlertDialog Cancel");
                        // アップロードファイル選択画面を表示するjavascriptに対して、nullをセットしてファイル未選択とする
                        ValueCallback<Uri[]> filePathCallback = FileChooserUtils.filePathCallback;
                        if (filePathCallback != null) {
                            filePathCallback.onReceiveValue(null);
                        }
                        FileChooserUtils.filePathCallback = null;
                    })
                    .setItems(dialogArray, (DialogInterface dialog, int which) -> {

                        // Matched by text rather than index, so the choice stays correct whether
                        // or not the camera entry is present.
                        String dialogItemText = dialogArray[which];
                        FileChooserHelper.log("ダイアログ選択肢選択: id: " + which + " テキスト: " + dialogItemText);
                        if ("写真を撮る".equals(dialogItemText)) {
                            // Permission is checked again here, because the dialog can appear
                            // without the direct-capture check having run.
                            boolean checkSelfPermissionFlg = checkCameraPermission(activity, context);
                            // When permission is missing it is requested, and the camera starts
                            // from onRequestPermissionsResult. When the camera can't start, the
                            // picker opens instead.
                            if (checkSelfPermissionFlg && !startPictureIntent(activity, context)) {
                                // Reached only when permission is held but the camera could not
                                // start, so the user still gets the picker.
                                startContentIntent(activity, mimeTypes.get(), multipleFlg.get());
                            }
                        } else {
                            startContentIntent(activity, mimeTypes.get(), multipleFlg.get());
                        }
                    })
                    .show();
        }
    }

    /**
     * カメラを起動
     *
     * @param activity Androidが提供するアプリの基本機能
     * @param context  コンテキスト
     * @return 起動できた場合true
     */
    public static boolean startPictureIntent(Activity activity, Context context) {

        FileChooserHelper.log("call method startPictureIntent");
        // Besides building the intent, this creates the output file and records cameraPhotoPath.
        Intent pictureIntent = getPictureIntent(activity, context);

        // 撮影画面を起動
        if (pictureIntent != null) {
            activity.startActivityForResult(pictureIntent, 1001);
            return true;
        }
        // False when no capture app exists or the output file could not be created.
        return false;
    }
}
