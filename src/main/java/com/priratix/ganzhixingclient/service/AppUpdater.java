/*
 * Checks a server for a newer app build and downloads it over FTP, guiding the user through
 * dialogs at each step. checkUpdate and startDownload each create a DownloadTask that runs on its
 * own thread and reports back only through sendMessage: code 1 carries the finished local File,
 * code 2 a failure text, and code 3 a progress percentage. The Handler routes codes 1 and 2 by the
 * current task's versionCheck flag, so the same codes mean "version file ready or failed" during a
 * check and "APK ready or failed" during a download. The progress field and the single
 * progressDialog are shared by the download, pause, failure and install dialogs, and each new
 * dialog replaces the one before it.
 */
package com.priratix.ganzhixingclient.service;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.Xml;

import com.priratix.ganzhixingclient.MyApplication;
import com.priratix.ganzhixingclient.geo.PrefsManager;
import com.priratix.ganzhixingclient.model.Badge;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppUpdater {


    /**
     * Used to build every dialog, read the installed version code and launch the installer
     * activity.
     */
    private Context context;
    /**
     * Holds the most recent task, which each checkUpdate or startDownload replaces; the Handler
     * and the cancel and pause buttons read this field, so they act on the latest task.
     */
    private DownloadTask downloadTask;
    private ProgressDialog progressDialog;
    /**
     * Last posted percentage (0-100), kept so a rebuilt dialog (pause, failure, restart) shows the
     * same position instead of 0.
     */
    private long progress;
    /**
     * Filled from the version file; its name is the remote APK file name passed to startDownload,
     * so a check must succeed before any download button can work.
     */
    private Badge versionInfo;
    private ProgressDialog checkDialog;//检查更新进度条
    /**
     * Created with no Looper argument, so handleMessage runs on the thread that built AppUpdater;
     * this moves worker-thread results onto that thread, where the dialogs are touched.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Read when the message is handled, so each message is read by the rules of whichever
            // task is current, not of the one that sent it.
            boolean versionCheck = downloadTask.isVersionCheck();
            switch (msg.what) {
                case 1:
                    if (versionCheck) {
                        parseDownloaded(msg);
                    } else {
                        showInstallDialog(msg);//下载完成，弹出安装提示框
                    }
                    break;
                case 2:
                    if (versionCheck) {
                        showVersionError(msg);
                    } else {
                        showDownloadFailed(msg);//下载失败
                    }
                    break;
                case 3:
                    updateProgress(msg);//更新进度
                    break;
            }
        }
    };

    public AppUpdater(Context context) {
        this.context = context;
    }

    /**
     * Posts to the handler from any thread; obtainMessage takes a Message from the shared pool.
     */
    private void sendMessage(int what, Object obj) {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * Replaces whatever download dialog is showing with a failure dialog that shows the reason
     * text and the last progress; retry calls startDownload with the same name, which resumes from
     * the partial file already on disk.
     */
    private void showDownloadFailed(final Message msg) {
        final String why = String.valueOf(msg.obj);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setTitle("下载失败");
        progressDialog.setMessage(why);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "重新下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startDownload(versionInfo.getName());
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        progressDialog.show();
        progressDialog.setProgress((int) progress);
    }

    /**
     * Runs on the handler thread after the version file arrives and reads the version, name and
     * log elements into a fresh Badge, skipping other tags; a non-numeric version, bad XML or a
     * read error is posted as code 2, which reaches showVersionError because the current task is
     * still a version check.
     */
    private void parseVersionFile(File file) {
        versionInfo = new Badge();
        try (InputStream is = new FileInputStream(file)) {
            XmlPullParser xmlPullParser = Xml.newPullParser();
            xmlPullParser.setInput(is, "utf-8");
            int eventType = xmlPullParser.getEventType();
            String tag;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        tag = xmlPullParser.getName();
                        if (tag.equals("version")) {
                            // nextText returns the element's text and moves past its end tag, so
                            // the next() at the bottom of the loop continues from there.
                            versionInfo.setVersionCode(Integer.parseInt(xmlPullParser.nextText()));
                        } else if (tag.equals("name")) {
                            versionInfo.setName(xmlPullParser.nextText());
                        } else if (tag.equals("log")) {
                            versionInfo.setDescription(xmlPullParser.nextText());
                        }
                        break;
                }
                eventType = xmlPullParser.next();
            }
            // Reached only after the whole document has parsed.
            showVersionCheckDialog();
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            e.printStackTrace();
            sendMessage(2, "版本文件解析失败");
        }
    }

    /**
     * Starts or resumes the APK download: DownloadTask appends to any partial local file, so pause
     * followed by continue, or retry after a failure, carries on from the bytes already saved.
     */
    private void startDownload(String fileName) {
        downloadTask = new DownloadTask(fileName);
        downloadTask.setVersionCheck(false);
        // Only one progressDialog exists at a time; the old one is dismissed and dropped before
        // the new one is built.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Setting the flag makes the worker stop at its next chunk and suppresses every
                // message it would send after that.
                downloadTask.cancel();
                dialog.dismiss();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setTitle("正在下载");
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "暂停", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pause cancels this task; continuing later starts a new task that resumes from
                // the saved file length.
                downloadTask.cancel();
                showPauseDialog();
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadTask.cancel();
                dialog.dismiss();
            }
        });
        progressDialog.show();
        // Shows the last known percentage so a resumed download does not appear to restart at 0.
        progressDialog.setProgress((int) progress);
        // Started after the dialog exists, because the first progress message calls setProgress on
        // it.
        downloadTask.start();
    }

    /**
     * Shown after a pause; continue calls startDownload, which builds a new task and replaces this
     * dialog, while cancel only closes it and leaves the partial file for a later resume.
     */
    private void showPauseDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setTitle("暂停下载");
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                startDownload(versionInfo.getName());
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        progressDialog.show();
        progressDialog.setProgress((int) progress);
    }

    /**
     * msg.obj is the downloaded APK File; the dialog is shown at 100%.
     */
    private void showInstallDialog(Message msg) {
        final File apkFile = (File) msg.obj;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setTitle("下载完成");
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "立即安装", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A file that fails this check is deleted, so a retry downloads it from the start
                // instead of resuming; the failure is posted as code 2, which opens the
                // download-failed dialog because this is not a version check.
                if (!UpdateService.isSignedLikeThisApp(context, apkFile)) {
                    apkFile.delete();
                    sendMessage(2, "安装包校验失败");
                    return;
                }
                Intent intent = new Intent();
                // NEW_TASK lets startActivity work even when context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                // The package-archive MIME type sends the file URI to the system package
                // installer.
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                context.startActivity(intent);
                dialog.dismiss();
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        progressDialog.show();
        progressDialog.setProgress(100);
    }

    /**
     * Offers a download only when the server's version code is strictly higher than the installed
     * one; for example, installed 12 and server 13 offers the update, but server 12 or lower
     * reports the app as current.
     */
    private void showVersionCheckDialog() {
        if (checkDialog != null && checkDialog.isShowing()) {
            // Closes the spinner from checkUpdate; checkDialog is not cleared, so it is dismissed
            // only while it is still showing.
            checkDialog.dismiss();
        }

        int currentVersion = MyApplication.getVersionCode(context);
        int newVersion = versionInfo.getVersionCode();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        if (newVersion > currentVersion) {
            builder.setMessage("检测到更新版本,是否立即更新?");

            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Uses the name element from the version file as the remote APK file name.
                    startDownload(versionInfo.getName());
                }
            });

            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        } else {
            builder.setMessage("当前为最新版本,无需更新");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Failure path of a version check; retry runs checkUpdate again, which creates a new task and
     * a new spinner.
     */
    private void showVersionError(Message msg) {
        if (checkDialog != null && checkDialog.isShowing()) {
            checkDialog.dismiss();
        }

        String why = String.valueOf(msg.obj);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage("获取版本信息失败:" + why);

        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkUpdate();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * msg.obj is the local File written by the version-check task.
     */
    private void parseDownloaded(Message msg) {
        File versionFile = (File) msg.obj;
        parseVersionFile(versionFile);
    }

    /**
     * msg.obj is the boxed long the worker sent; progressDialog is not null here because
     * startDownload creates it before starting the task that posts code 3, and version checks
     * never post progress.
     */
    private void updateProgress(Message msg) {
        progress = (long) msg.obj;
        progressDialog.setProgress((int) progress);
    }

    /**
     * Public entry point: fetches the fixed version file through a fresh task marked as a version
     * check, so its results go to parseDownloaded or showVersionError; cancelling the spinner
     * stops the task and silences its messages.
     */
    public void checkUpdate() {
        downloadTask = new DownloadTask("version_passenger.xml");
        downloadTask.setVersionCheck(true);
        checkDialog = new ProgressDialog(context);
        checkDialog.setTitle("提示");
        checkDialog.setMessage("正在获取版本信息...");
        checkDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        checkDialog.setCancelable(true);
        checkDialog.setCanceledOnTouchOutside(false);
        checkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                downloadTask.cancel();
                dialog.dismiss();
            }
        });
        checkDialog.show();
        downloadTask.start();
    }

    /**
     * Downloads one named file from the FTP update directory into the public Downloads/zhclient
     * folder, on a new thread for each start. cancelled is volatile because the UI thread sets it
     * while the worker reads it; once it is set, the worker sends no further messages.
     */
    private class DownloadTask implements Runnable {
        private volatile boolean cancelled = false;
        private String fileName;
        private boolean versionCheck = false;

        public DownloadTask(String fileName) {
            this.fileName = fileName;
        }

        public void cancel() {
            cancelled = true;
        }

        /**
         * Must be set before start; it decides whether an existing local copy is deleted (version
         * check) or resumed (APK), and whether progress is posted.
         */
        public void setVersionCheck(boolean versionCheck) {
            this.versionCheck = versionCheck;
        }

        public boolean isVersionCheck() {
            return versionCheck;
        }

        public void start() {
            new Thread(this).start();
        }

        @Override
        public void run() {
            // The server address comes from stored preferences, with a built-in fallback; the port
            // is the standard FTP control port.
            String ip = PrefsManager.getDefaultPrefs().getString("ftpIP", "203.0.113.20");
            int port = FTP.DEFAULT_PORT;
            String userName = "YOUR_FTP_USER";
            String password = "YOUR_FTP_PASSWORD";
            org.apache.commons.net.ftp.FTPClient client = new org.apache.commons.net.ftp.FTPClient();
            try {
                // 连接到服务器
                client.connect(ip, port);
                // The connect reply must be a 2xx positive completion; otherwise the connection is
                // dropped and the failure posted as code 2.
                if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(client.getReplyCode())) {
                    client.disconnect();
                    if (!cancelled) {
                        sendMessage(2, "连接失败");
                    }
                    return;
                }
                // 登录
                client.login(userName, password);
                if (!org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(client.getReplyCode())) {
                    client.disconnect();
                    if (!cancelled) {
                        sendMessage(2, "登录失败");
                    }
                    return;
                }

                // 更改工作目录
                client.changeWorkingDirectory("/update");
                // 设置工作模式
                client.enterLocalPassiveMode();
                // 设置编码
                client.setControlEncoding("utf-8");
                // Binary type, set after passive mode and UTF-8 control encoding, keeps the APK
                // bytes unchanged during transfer.
                client.setFileType(FTP.BINARY_FILE_TYPE);

                // Lists /update so the target's remote size can be read; an empty listing is
                // reported without trying the download.
                FTPFile[] files = client.listFiles();
                if (files.length == 0) {
                    client.logout();
                    client.disconnect();
                    if (!cancelled) {
                        sendMessage(2, "服务器没有文件");
                    }
                    return;
                }

                File baseDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "zhclient");
                if (!baseDir.exists()) baseDir.mkdirs();
                // The local file keeps the remote name, so an earlier partial download of the same
                // file is found again and resumed.
                String filePath = baseDir.getAbsolutePath() + File.separator + fileName; // 下载后存放的路径，文件名与远程一致
                boolean found = false;
                FTPFile targetFile = null;
                // If several entries share the name, the last one wins.
                for (FTPFile file : files) {
                    if (file.getName().equals(fileName)) {
                        targetFile = file;
                        found = true;
                    }
                }

                if (found) {
                    long totalSize = targetFile.getSize();
                    long preSize = 0L;

                    File file = new File(filePath);
                    if (file.exists()) {
                        // Deleting the old version file makes the new copy replace it instead of
                        // being appended to it.
                        if (versionCheck) file.delete();
                        else {
                            preSize = file.length();
                            // A local APK whose length equals the remote size is reported finished
                            // at once, and setting cancelled then skips the transfer and any later
                            // message; for example, 5,000,000 local bytes against a 5,000,000-byte
                            // remote file goes straight to the install dialog.
                            if ((preSize == totalSize) && (!cancelled)) {
                                sendMessage(1, new File(filePath));
                                cancelled = true;
                            }
                            // A local file larger than the remote one cannot be a prefix of it, so
                            // it is deleted and the download starts from 0.
                            if (preSize > totalSize) {
                                file.delete();
                                preSize = 0L;
                            }
                        }
                    }

                    if (!cancelled) {
                        // Starting percentage from the resumed length; for example, 2,500 of
                        // 10,000 bytes gives 25.
                        long preProgress = preSize * 100L / totalSize;
                        long currProgress = preProgress;
                        // Append mode together with setRestartOffset(preSize) makes the server
                        // send only the missing tail, which is written after the bytes already on
                        // disk.
                        OutputStream os = new FileOutputStream(file, true);
                        client.setRestartOffset(preSize);
                        InputStream is = client.retrieveFileStream(targetFile.getName());
                        byte[] bytes = new byte[1024];
                        int len = 0;
                        while (is != null) {
                            len = is.read(bytes);
                            if (len == -1) {
                                break;
                            }
                            // Checked after each read, so a pause or cancel stops within one
                            // 1024-byte chunk, and the chunk just read is not written.
                            if (cancelled) break;
                            os.write(bytes, 0, len);

                            if (!versionCheck) {
                                preSize += len;
                                currProgress = preSize * 100L / totalSize;
                                // Progress is posted in steps of 3 points: only when the real
                                // percentage is at least 3 above the last posted value, and then
                                // the posted value rises by exactly 3, capped at 100; for example,
                                // last posted 30 and real 37 posts 33, while real 32 posts
                                // nothing.
                                if (currProgress - 3 >= preProgress) {
                                    preProgress += 3;
                                    if (preProgress >= 100) {
                                        preProgress = 100;
                                    }
                                    if (!cancelled) {
                                        sendMessage(3, preProgress);
                                    }
                                }
                            }
                        }
                        os.flush();
                        os.close();
                        if (is != null) {
                            is.close();
                        }
                        // completePendingCommand reads the server's final reply for the transfer;
                        // only a positive reply counts as a finished download.
                        if (client.completePendingCommand()) {
                            if (!cancelled) {
                                sendMessage(1, new File(filePath));
                            }
                        } else {
                            if (!cancelled) {
                                sendMessage(2, "下载失败");
                            }
                        }
                    }
                } else {
                    if (!cancelled) {
                        sendMessage(2, "找不到匹配的文件");
                    }
                }
                client.logout();
                client.disconnect();
            } catch (IOException e) {
                Log.e("UpdateServiceNew", "download: " + e.getMessage());
                try {
                    client.disconnect();
                } catch (IOException ignored) {
                }
                if (!cancelled) {
                    sendMessage(2, "未知错误");
                }
            }
            // Logs whether the thread ended cancelled; this includes the already-complete case,
            // which sets the flag itself.
            Log.i("UpdateServiceNew", "download: " + "thread end, isSuspend:" + cancelled);
        }
    }
}
