/*
 * Runs the in-app update flow. A caller sets downFlag, downloadUrl and verDesc, then calls
 * doNewVersionUpdate, which shows a prompt whose confirm button starts downFile. downFile shows a
 * progress dialog and streams the APK over HTTP on a background thread into cacheFile. It reports
 * back through a main-thread Handler: progress percentages, success (launch the package installer)
 * or failure (delete the partial file). The static down flag is shared between the download loop
 * and the cancel button.
 */
package com.albeza.box.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenvitia.android.dialog.CustomDialog;
import com.fenvitia.android.log.LogUtils;
import com.fenvitia.android.util.ABFileUtil;
import com.albeza.box.app.CustomApplcation;
import com.albeza.box.app.LoginActivity;
import com.albeza.box.app.cjkxfb.R;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * app更新工具类
 */
public class AppUpdateUtil {

    /**
     * A fixed path that every download overwrites and the installer intent points at.
     */
    static File cacheFile;
    static {
        // Chosen once at class load: a folder on external storage when it is mounted, otherwise
        // the app cache directory from the image loader's StorageUtils.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            cacheFile = new File(ABFileUtil.SD_CARD_PATH + File.separator + "albeza" + File.separator + "albeza.apk");
        else
            cacheFile =
                    new File(StorageUtils.getCacheDirectory(CustomApplcation.getCustomApplcation()).getPath(), "albeza.apk");
    }
    /**
     * "2" marks a forced update whose dialogs cannot be cancelled, and "1" an optional update with
     * a cancel button; any other value adds no cancel button and leaves cancelability unchanged.
     */
    public static String downFlag = "";
    public static String downloadUrl = "";
    public static String verDesc = "";
    /**
     * Set true when a download starts and false by the cancel button; the read loop stops at its
     * next check after it turns false.
     */
    static boolean down = false;

    /**
     * 版本更新
     * 
     * @param mContext
     */
    public static void doNewVersionUpdate(final Context mContext) {
        LogUtils.d("doNewVersionUpdate");

        final CustomDialog dialog = new CustomDialog(mContext);
        dialog.setTitles(mContext.getResources().getString(R.string.update_title)).setMessage(verDesc);
        dialog.setPositiveButton(mContext.getResources().getString(R.string.ok), new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                downFile(mContext);

            }
        });

        if ("2".equals(downFlag)) {
            dialog.setCancelable(false);
        } else if ("1".equals(downFlag)) {
            dialog.setNegativeButton(mContext.getResources().getString(R.string.cancel), null);
        }

        // Touching outside the dialog never closes the prompt, whatever downFlag is.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The no-argument Handler below is bound to the calling thread's Looper, so this must run on a
     * Looper thread; when called from the confirm button that is the main thread.
     */
    private static void downFile(final Context mContext) {
        down = true;
        final View view = View.inflate(mContext, R.layout.app_update, null);
        final ProgressBar progress = (ProgressBar) view.findViewById(R.id.progress);
        final TextView tv_progress = (TextView) view.findViewById(R.id.tv_progress);
        final CustomDialog dialog = new CustomDialog(mContext);
        dialog.setTitles(mContext.getResources().getString(R.string.update_title)).setMessage(verDesc).setView(view);

        if ("2".equals(downFlag)) {
            dialog.setCancelable(false);
        } else if ("1".equals(downFlag)) {
            // Cancelling only clears down. The worker sees it at its next read, closes the file
            // and sends message 2, which closes the dialog and deletes the partial APK.
            dialog.setNegativeButton(mContext.getResources().getString(R.string.cancel), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    down = false;
                }
            });
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                // what 0 is a progress update, with obj holding the percentage as an Integer.
                case 0:
                    int pro = (Integer) msg.obj;
                    progress.setProgress(pro);
                    tv_progress.setText(pro + "%");
                    break;
                // what 1 means the download finished; the file is opened with the APK MIME type so
                // the system installer handles it.
                case 1:
                    dialog.dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(cacheFile), "application/vnd.android.package-archive");
                    mContext.startActivity(intent);
                    // LoginActivity is finished after the installer starts, but only for a forced
                    // update started from it.
                    if (mContext instanceof LoginActivity && "2".equals(downFlag)) {
                        ((Activity) mContext).finish();
                    }
                    break;
                // what 2 covers a non-200 status, a cancel and I/O errors; the partial file is
                // removed.
                case 2:
                    dialog.dismiss();
                    ABFileUtil.deleteFile(cacheFile);
                    break;
                }
            }
        };

        new Thread() {
            @Override
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(downloadUrl);
                HttpResponse response;
                try {

                    response = client.execute(get);
                    // Any status other than 200 stops here, before the file is touched.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        handler.sendEmptyMessage(2);
                        return;
                    }
                    HttpEntity entity = response.getEntity();
                    // Content length can be 0 or -1 when the server does not send it; the download
                    // still runs, but no progress is posted.
                    long length = entity.getContentLength();

                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {

                        // Deleting and recreating the file discards any earlier APK at the fixed
                        // path.
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }
                        cacheFile.createNewFile();
                        fileOutputStream = new FileOutputStream(cacheFile);

                        byte[] buf = new byte[1024];
                        int ch;
                        int count = 0;

                        // Reads in 1 KB chunks until the end of the stream or until down becomes
                        // false.
                        while ((ch = is.read(buf)) != -1 && down) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                            if (length > 0) {
                                // The 100L makes this a long multiplication so large counts don't
                                // overflow int; for example, 524,288 of 2,097,152 bytes gives
                                // 52,428,800 / 2,097,152 = 25.
                                int progress = (int) (count * 100L / length);
                                Message message = handler.obtainMessage();
                                message.what = 0;
                                message.obj = progress;
                                handler.sendMessage(message);
                            }
                        }

                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    // If down is still true, the loop ended at the end of the stream and the
                    // install message is sent; if false, the download was cancelled.
                    if (down) {
                        handler.sendEmptyMessage(1);
                    } else {
                        handler.sendEmptyMessage(2);
                    }

                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    // Protocol and I/O errors are reported the same way as a non-200 status.
                    handler.sendEmptyMessage(2);
                } catch (IOException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(2);
                }
            }
        }.start();
    }

}
