/*
 * Registers the "my_web_view" platform view factory and receives activity and permission results
 * for the web page's file input flow. A chooser or camera result is turned into a Uri array,
 * handed to the pending callback held in FileChooserUtils, and that callback is then cleared. A
 * camera grant starts the camera or ends the request with null. A location grant reloads the
 * shared web view. Listeners are added on attach and reattach, and removed on either detach.
 */
package app.webview;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry.ActivityResultListener;
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener;

import java.util.ArrayList;
import java.util.Arrays;


/**
 * Handles the results of the chooser and camera (1001), the camera permission (1002) and the
 * location permission (1003). All shared state lives in FileChooserUtils statics.
 */
public final class FileChooserPlugin implements FlutterPlugin, ActivityAware, ActivityResultListener,
    RequestPermissionsResultListener {
  /**
   * Supplied by the constructor rather than taken from the binding; used for the web view factory
   * and to start the camera after a grant.
   */
  public Activity activity;
  /**
   * Kept only so the same binding can remove this listener on detach.
   */
  public ActivityPluginBinding binding;

  public FileChooserPlugin(Activity activity) {
    this.activity = activity;
  }

  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    FileChooserHelper.log("call onActivityResult");
    FileChooserHelper.log("requestCode: " + requestCode);
    FileChooserHelper.log("resultCode: " + resultCode);
    FileChooserHelper.log("data: " + data);
    FileChooserHelper.log("data.data: " + (data != null ? data.getData() : null));
    FileChooserHelper.log("data.clipData: " + (data != null ? data.getClipData() : null));
    FileChooserHelper.log("mFilePathCallbackArray: " + FileChooserUtils.getFilePathCallback());
    FileChooserHelper.log("mCameraPhotoPath: " + FileChooserUtils.getCameraPhotoPath());

    // Only the chooser/camera code is handled; any other code is ignored but still reported as
    // handled below.
    if (requestCode == 1001) {
      // アップロードされるファイルパスを格納する配列
      Uri results[] = null;

      // 選択が完了した場合
      if (resultCode == Activity.RESULT_OK) {

        ClipData contentSelectedFiles = null;
        if (data != null) {
          // Multiple selections arrive in clipData; a single pick usually arrives in getData
          // instead.
          contentSelectedFiles = data.getClipData();
        }
        FileChooserHelper.log("clipData.itemCount: " + (contentSelectedFiles != null ? contentSelectedFiles.getItemCount() : null));

        // 複数ファイル選択（clipDataがある場合）
        if (contentSelectedFiles != null && contentSelectedFiles.getItemCount() > 0) {

          java.util.List<Uri> resultUris = new ArrayList<>();

          // 選択されたファイルの数分処理を繰り返す
          for (int i = 0; i < contentSelectedFiles.getItemCount(); i++) {
            ClipData.Item item = contentSelectedFiles.getItemAt(i);
            if (item.getUri() != null) {
              resultUris.add(item.getUri());
            }
          }
          results = resultUris.toArray(new Uri[0]);
        } else {
          // 単一ファイル選択、またはカメラでの写真撮影

          // データが無い場合はカメラで撮影した写真のパスを使用する
          // （注：mCameraPhotoPathはカメラ起動の準備時にのみ値を代入しています）
          Uri result = null;
          // Priority: a Uri in the intent data wins; without one, the stored camera output Uri is
          // used. This is the usual case after a photo is taken into EXTRA_OUTPUT.
          Uri dataUri = data != null ? data.getData() : null;
          if(dataUri != null) {
                result = dataUri;
          } else {
              if(FileChooserUtils.getCameraPhotoPath() != null) {
                  result = Uri.parse(FileChooserUtils.getCameraPhotoPath());
              }
          }
          // With neither source, results stays null and the page is told nothing was selected, the
          // same as a cancel.
          if (result != null) {
            results = new Uri[]{result};
          }
        }

        FileChooserHelper.log("results: " + results);

        // アップロードファイル選択画面を表示するjavascriptに対して、選択されたファイルをセット
        ValueCallback<Uri[]> filePathCallback = FileChooserUtils.getFilePathCallback();
        // The callback is answered at most once and then cleared, so the next file input can
        // install a fresh one.
        if (filePathCallback != null) {
          filePathCallback.onReceiveValue(results);
        }
        FileChooserUtils.setFilePathCallback(null);

        // 選択が完了しなかった場合
      } else {
        // アップロードファイル選択画面を表示するjavascriptに対して、nullをセットしてファイル未選択とする
        ValueCallback<Uri[]> filePathCallback = FileChooserUtils.getFilePathCallback();
        if (filePathCallback != null) {
          filePathCallback.onReceiveValue(null);
        }
        FileChooserUtils.setFilePathCallback(null);

        // 撮影用に作成した写真のファイルが存在する場合は削除
        if (FileChooserUtils.getCameraPhotoPath() != null && FileChooserUtils.getContext() != null) {
          // The camera's output file was created before launch, so on cancel it is deleted through
          // the content resolver to avoid leaving an empty file.
          FileChooserUtils.deleteFile(FileChooserUtils.getCameraPhotoPath(), FileChooserUtils.getContext());
        }
      }
    }
    // Returns true for every request code, including codes this method does not handle.
    return true;
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    FileChooserHelper.log("call onAttachedToActivity");
    this.binding = binding;
    binding.addActivityResultListener(this);
    binding.addRequestPermissionsResultListener(this);
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
    BinaryMessenger messenger = binding.getBinaryMessenger();

    WebViewFactory myWebViewFactory = new WebViewFactory(messenger, activity);
    // The Dart side must request a platform view with this same id to get the web view built by
    // WebViewFactory.
    binding.getPlatformViewRegistry().registerViewFactory("my_web_view", myWebViewFactory);
  }

  @Override
  public void onDetachedFromActivity() {
    FileChooserHelper.log("call onDetachedFromActivity");
    // Guarded so a detach without a prior attach does not throw.
    if (binding != null) {
      binding.removeActivityResultListener(this);
      binding.removeRequestPermissionsResultListener(this);
    }
    binding = null;
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    FileChooserHelper.log("call onDetachedFromActivityForConfigChanges");
    if (binding != null) {
      binding.removeActivityResultListener(this);
      binding.removeRequestPermissionsResultListener(this);
    }
    binding = null;
  }

  /**
   * Nothing to release: the engine-side registration holds no state here.
   */
  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    FileChooserHelper.log("call onReattachedToActivityForConfigChanges");
    this.binding = binding;
    binding.addActivityResultListener(this);
    binding.addRequestPermissionsResultListener(this);
  }

  @Override
  public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    FileChooserHelper.log("call onRequestPermissionsResult");
    FileChooserHelper.log("requestCode: " + requestCode);
    String permissionsString = Arrays.toString(permissions);    // 配列内容を文字列に見える化
    FileChooserHelper.log("permissions: " + permissionsString);
    String grantResultsString = Arrays.toString(grantResults);    // 配列内容を文字列に見える化
    FileChooserHelper.log("grantResults: " + grantResultsString);

    switch (requestCode) {
      case 1003:
        // An empty result array means the permission request was interrupted, so nothing is done.
        if (grantResults.length == 0) {
          return true;
        }
        // The web view is reloaded only when FileChooserHelper.isAnyGranted accepts the results;
        // otherwise nothing happens.
        boolean isLocationGranted = FileChooserHelper.isAnyGranted(grantResults);
        if (isLocationGranted) {
          FileChooserHelper.log("PERMISSION_GRANTED");
          WebView webView = FileChooserUtils.getWebView();
          if (webView != null) {
            webView.reload();
          }
        }
        break;

      // CAMERA
      case 1002:
        // Unlike the location case, an empty array is not checked here; the outcome depends on
        // FileChooserHelper.isGranted.
        boolean isCamGranted = FileChooserHelper.isGranted(grantResults);
        // カメラ権限を許可ダイアログで「アプリ使用時のみ許可」「今回のみ許可」を押下時
        if (isCamGranted) {
          // With no stored context the camera is not started and the pending callback is left
          // unanswered.
          if (FileChooserUtils.getContext() != null) {
            // startFileChooser returned early while waiting for this grant, so the camera is
            // started from here. When it can't start, the page gets no file.
            if (!FileChooserUtils.launchPictureIntent(activity, FileChooserUtils.getContext())) {
              ValueCallback<Uri[]> filePathCallback = FileChooserUtils.getFilePathCallback();
              if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
              }
              FileChooserUtils.setFilePathCallback(null);
            }
          }
          // カメラ権限を許可ダイアログで「許可しない」を押下時
        } else {
          // Shows a short message asking the user to allow camera permission, then ends the
          // request with no file.
          Toast.makeText(FileChooserUtils.getContext(), "カメラの権限を許可してください。", Toast.LENGTH_SHORT).show();

          // アップロードファイル選択画面を表示するjavascriptに対して、nullをセットしてファイル未選択とする
          ValueCallback<Uri[]> filePathCallback = FileChooserUtils.getFilePathCallback();
          if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
          }
          FileChooserUtils.setFilePathCallback(null);
        }
        break;
    }
    return true;
  }
}
