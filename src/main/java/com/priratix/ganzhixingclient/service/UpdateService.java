/*
 * Runs an in-app update in two phases over FTP and drives both with messages on a background
 * HandlerThread. In the first phase it downloads a version XML file, parses its version code, name
 * and log, and compares the code with the installed one. If the user accepts, the service restarts
 * itself with the package file name, which sets the static isAppUpdate flag. The same message
 * codes then show a progress dialog, download the package with resume support and offer
 * installation after the package name and signatures are checked. Downloads run on their own
 * threads and report back only by posting messages to workHandler. The volatile isPaused flag is
 * shared between dialog buttons and the copy loop.
 */
package com.priratix.ganzhixingclient.service;

import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.Xml;

import com.priratix.ganzhixingclient.MyApplication;
import com.priratix.ganzhixingclient.R;
import com.priratix.ganzhixingclient.model.Badge;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Describe:服务类 App版本更新
 */
public class UpdateService extends Service {
    // 版本更新请求类型
    private static final int REQ_CHECK_VERSION = 0;
    // 版本文件下载完成
    private static final int EVENT_VERSION_DOWNLOAD_COMPLETED = 1;
    // 版本文件下载发生异常
    private static final int EVENT_VERSION_DOWNLOAD_EXCEPTION = 2;
    // 版本文件下载进度变化
    private static final int EVENT_VERSION_DOWNLOAD_PROGRESS_UPDATE = 3;
    // 版本文件名称
    private static final String VERSION_FILE_NAME = "version_passenger.xml";
    /**
     * Bound to the background HandlerThread looper; every event, including those posted by the
     * download thread, is handled on it one at a time.
     */
    private UpdateHandler workHandler;

   //显示在用户界面的检查版本对话框
    private static ProgressDialog checkingDialog;
    //显示文件下载进度对话框
    private ProgressDialog progressDialog;

    /**
     * Filled by parseVersionXml; its name is the package file name that the accept, resume and
     * retry buttons pass back to start, so those paths rely on a parse having run in this service
     * instance.
     */
    private Badge versionInfo;

    /**
     * Last percentage received by updateProgress; pause and error dialogs reapply it when they are
     * rebuilt, and showDownloadProgress resets it to 0.
     */
    private long downloadProgress;
    // 暂停下载标识
    private static volatile boolean isPaused;
    // App更新标识
    private static volatile boolean isAppUpdate;

    // 用户控件跳转
    public static void start(Context context, int reqType, String fileName) {
        // Both values travel as extras and are read back in onStartCommand.
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("request_type", reqType);
        intent.putExtra("file_name",fileName);
        context.startService(intent);
    }

    public class UpdateHandler extends Handler {
        public UpdateHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            // Each code means different work in each mode: for example, REQ_CHECK_VERSION with
            // isAppUpdate false downloads the XML with no dialog, while with true it first shows
            // the progress dialog and then downloads.
            switch (msg.what) {
                case REQ_CHECK_VERSION:
                    if (!isAppUpdate){
                        requestVersionDownload(msg);
                    }else {
                        showDownloadProgress(msg);
                    }
                    break;
                case EVENT_VERSION_DOWNLOAD_COMPLETED:
                    if (!isAppUpdate){
                        onVersionFileReady(msg);
                    }else{
                        showInstallDialog(msg);
                    }
                    break;
                case EVENT_VERSION_DOWNLOAD_EXCEPTION:
                    if (!isAppUpdate) {
                        showVersionError(msg);
                    }else {
                        showDownloadError(msg);
                    }
                    break;
                case EVENT_VERSION_DOWNLOAD_PROGRESS_UPDATE:
                    updateProgress(msg);
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread must be started before getLooper returns its looper, so start precedes
        // building the handler.
        HandlerThread workThread = new HandlerThread(
                UpdateService.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        workThread.start();
        Looper looper = workThread.getLooper();
        workHandler = new UpdateHandler(looper);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (workHandler != null) {
            // Pending messages are dropped and the looper is quit, so the work thread ends with
            // the service.
            workHandler.removeCallbacksAndMessages(null);
            workHandler.getLooper().quit();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY below lets the system recreate the service with a null intent; in that case
        // nothing is queued.
        if (intent == null) {
            return Service.START_NOT_STICKY;
        }
        Message message = workHandler.obtainMessage();
        int typeRequest = intent.getIntExtra("request_type", -1);

        switch (typeRequest) {
            case REQ_CHECK_VERSION:
                String fileName = intent.getStringExtra("file_name");
                //初始化
                isPaused = false;
                // Any name other than VERSION_FILE_NAME, null included, selects package mode:
                // "version_passenger.xml" gives false, while versionInfo.getName() from the accept
                // button gives true.
                if (!VERSION_FILE_NAME.equals(fileName)){
                    isAppUpdate = true;
                }else{
                    isAppUpdate = false;
                }
                message.what = REQ_CHECK_VERSION;
                message.obj = fileName;
                break;
        }
        workHandler.sendMessage(message);
        // The request is queued, so the work happens on the handler thread rather than in this
        // callback.
        return Service.START_STICKY;
    }

    /**
     * 版本下载文件请求
     */
    private void requestVersionDownload(Message msg) {
        // String.valueOf turns the message object into the file name passed to the download
        // thread.
        String fileName = String.valueOf(msg.obj);
        startDownloadThread(fileName);
    }

    /**
     * 显示弹出对话框处理更新
     */
   private void showVersionDialog() {
        int curVersionCode = MyApplication.getVersionCode(MyApplication.getAppContext());
       int latestVersionCode = versionInfo.getVersionCode();
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MyApplication.currentActivity, R.style.common_dialog);
        builder.setTitle("提示");
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
              stopSelf();
            }
        });
        // An update is offered only when the server code is strictly greater: installed 12 and
        // server 13 offers it, while 13 and 13 reports that the app is current.
        if (latestVersionCode > curVersionCode) {
            builder.setMessage("检测到更新版本,是否立即更新?");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                   // Restarting with the package name switches onStartCommand into package mode,
                   // so the next REQ_CHECK_VERSION shows progress and downloads the package.
                   start(MyApplication.getAppContext(),REQ_CHECK_VERSION,versionInfo.getName());
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                   stopSelf();
                }
            });
        } else {
            builder.setMessage("当前为最新版本,无需更新");
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  stopSelf();
                }
            });
        }
        builder.create().show();
    }

    /**
     * 显示文件下载进度
     */
    private void showDownloadProgress(Message msg) {
        // The bar starts at 0 even when a partial file exists; the first progress message raises
        // it once the download passes the next 3-point step.
        downloadProgress = 0;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(MyApplication.currentActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIcon(R.mipmap.ic_logo);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Setting isPaused makes the copy loop stop at its next read and post no result;
                // clearing isAppUpdate returns later messages to version-file handling.
                isPaused = true;
                isAppUpdate = false;
                dialog.dismiss();
               stopSelf();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false); // 设置触摸对话框意外的地方不取消对话框
        progressDialog.setIndeterminate(false); // 设置进度条是否为不明确
        progressDialog.setMax(100);
        progressDialog.setProgress(0);
        progressDialog.setTitle("正在下载");
        // Pausing goes through showPauseDialog, which sets isPaused before building the pause
        // dialog.
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "暂停", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showPauseDialog();
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isPaused = true;
                isAppUpdate = false;
                dialog.dismiss();
               stopSelf();
            }
        });
        progressDialog.show();
        // The dialog exists before the thread starts, so updateProgress always has a dialog to
        // update.
        startDownloadThread(String.valueOf(msg.obj));
    }

    /**
     * 显示文件下载暂停对话框
     */
    private void showPauseDialog() {
        // The copy loop breaks on its next chunk and keeps the partial file; because isPaused is
        // still set afterwards, no completed or error message is posted.
        isPaused = true;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(MyApplication.currentActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIcon(R.mipmap.ic_logo);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isAppUpdate = false;
                dialog.dismiss();
                stopSelf();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false); // 设置触摸对话框意外的地方不取消对话框
        progressDialog.setIndeterminate(false); // 设置进度条是否为不明确
        progressDialog.setMax(100);
        progressDialog.setTitle("暂停下载");
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Resuming clears the flag and restarts in package mode; downloadFile then finds
                // the shorter local file and continues from its length.
                isPaused = false;
                dialog.dismiss();
                start(MyApplication.getAppContext(),REQ_CHECK_VERSION,versionInfo.getName());
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isAppUpdate = false;
                dialog.dismiss();
                stopSelf();
            }
        });
        progressDialog.show();
        // Set after show so the bar reopens at the last known percentage instead of 0.
        progressDialog.setProgress((int)downloadProgress);
    }

    /**
     * 更新下载进度
     */
    private void updateProgress(Message msg) {
        // The object is the boxed long step from downloadFile; it relies on the progressDialog
        // created by showDownloadProgress before that thread began.
        downloadProgress = (long) msg.obj;
        progressDialog.setProgress((int)downloadProgress);
    }

    /**
     * 提示下载完成
     */
    private void showInstallDialog(Message msg) {
        // Cleared first so that any later message is handled in version-file mode.
        isAppUpdate = false;
        final File file = (File) msg.obj;
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(MyApplication.currentActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIcon(R.mipmap.ic_logo);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                stopSelf();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false); // 设置触摸对话框意外的地方不取消对话框
        progressDialog.setIndeterminate(false); // 设置进度条是否为不明确
        progressDialog.setMax(100);
        progressDialog.setTitle("下载完成");
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "立即安装", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A package that fails the check is deleted and the error dialog is built straight
                // away rather than through the handler.
                if (!isSignedLikeThisApp(UpdateService.this, file)) {
                    file.delete();
                    dialog.dismiss();
                    Message errorMsg = Message.obtain();
                    errorMsg.obj = "安装包校验失败";
                    showDownloadError(errorMsg);
                    return;
                }
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                // Opens the downloaded file as a file URI with the package-archive MIME type;
                // FLAG_ACTIVITY_NEW_TASK is needed because a Service is starting an activity.
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                startActivity(intent);
                dialog.dismiss();
                stopSelf();
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopSelf();
            }
        });
        progressDialog.show();
        progressDialog.setProgress(100);
    }

    /**
     * 校验安装包与当前应用的包名和签名是否一致
     */
    static boolean isSignedLikeThisApp(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        // Reads the archive's package name and signatures from the file; a file that cannot be
        // parsed yields null.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Rejects the file when it has no readable info, no signatures, or a package name
        // different from this app's.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element with Signature.equals, so both lists must
            // have the same length and order; one matching certificate on each side gives true.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package info cannot be found, the file is rejected.
            return false;
        }
    }

    /**
     * 下载文件异常
     */
    private void showDownloadError(Message msg) {
        // Leaving package mode here means a retry must go through start again, which sets the mode
        // anew.
        isAppUpdate = false;
        String prompt = String.valueOf(msg.obj);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialog(MyApplication.currentActivity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setIcon(R.mipmap.ic_logo);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                stopSelf();
            }
        });
        progressDialog.setCanceledOnTouchOutside(false); // 设置触摸对话框意外的地方不取消对话框
        progressDialog.setIndeterminate(false); // 设置进度条是否为不明确
        progressDialog.setMax(100);
        progressDialog.setTitle("下载失败");
        progressDialog.setMessage(prompt);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "重新下载", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The retry restarts in package mode with the name from the last parsed version
                // file.
                start(MyApplication.getAppContext(),REQ_CHECK_VERSION,versionInfo.getName());
            }
        });
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopSelf();
            }
        });
        progressDialog.show();
        // Shows how far the download had got before it failed.
        progressDialog.setProgress((int) downloadProgress);
    }

    /**
     * 下载版本文件完成 检测是否需要升级
     */
    private void onVersionFileReady(Message msg) {
        if (checkingDialog != null && checkingDialog.isShowing()) {
            checkingDialog.dismiss();
        }
        // The file object is the one posted by downloadFile when the XML transfer completed.
        parseVersionXml((File) msg.obj);
    }

    /**
     * 解析xml文件 获得文件信息
     */
    private void parseVersionXml(File file){
        // A fresh Badge per parse; only the version, name and log tags are read, each through
        // nextText, and any other tag is skipped.
        versionInfo = new Badge();
        try (InputStream inputStream = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, "utf-8");
            int type = parser.getEventType();

            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if (parser.getName().equals("version")) {
                            // Non-numeric version text throws NumberFormatException, which is
                            // caught below and reported as a parse failure.
                            versionInfo.setVersionCode(Integer.parseInt(parser.nextText()));
                        } else if (parser.getName().equals("name")) {
                            versionInfo.setName(parser.nextText());
                        } else if (parser.getName().equals("log")) {
                            versionInfo.setDescription(parser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                type = parser.next();
            }
            // The dialog is shown only after the whole document has been read without error.
            showVersionDialog();
        } catch (XmlPullParserException | IOException | NumberFormatException e) {
            e.printStackTrace();
            // Posted in version mode, so handleMessage routes it to showVersionError.
            workHandler.obtainMessage(EVENT_VERSION_DOWNLOAD_EXCEPTION, "版本文件解析失败").sendToTarget();
        }
    }
    /**
     * 下载版本文件发生异常时触发事件处理
     */
    private void showVersionError(Message msg) {
        if (checkingDialog != null && checkingDialog.isShowing()) {
            checkingDialog.dismiss();
        }
        String prompt = String.valueOf(msg.obj);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MyApplication.currentActivity, R.style.common_dialog);
        builder.setTitle("提示");
        builder.setMessage("获取版本信息失败:" + prompt);
        builder.setPositiveButton("重试", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The retry restarts with VERSION_FILE_NAME, which keeps the service in
                // version-file mode.
                start(MyApplication.getAppContext(),REQ_CHECK_VERSION,VERSION_FILE_NAME);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                stopSelf();
            }
        });
        builder.setCancelable(true);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
               stopSelf();
            }
        });
        builder.create().show();
    }

    /**
     * 开启子线程下载版本文件
     */
    private void startDownloadThread(String fileName) {
        // A new plain thread per call keeps FTP I/O off the handler thread; results come back only
        // as messages.
        new Thread(new DownloadTask(fileName)).start();
    }

    /**
     * Describe:版本文件下载任务类
     */
    class DownloadTask implements Runnable {
        private String fileName;

        public DownloadTask(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void run() {
            downloadFile(fileName);
        }
    }
    /**
     * 下载指定文件
     */
    private void downloadFile(String fileName){
        FTPClient ftpClient = new FTPClient();
        String downloadPath;
        try {
            ftpClient.connect("203.0.113.10",FTP.DEFAULT_PORT);
            // The connect reply code decides whether to continue; a non-positive reply reports
            // "连接失败" and skips login.
            boolean connected = FTPReply.isPositiveCompletion(ftpClient.getReplyCode());
            if (!connected) {
                Message msg = workHandler.obtainMessage();
                msg.what = EVENT_VERSION_DOWNLOAD_EXCEPTION;
                msg.obj = "连接失败";
                workHandler.sendMessage(msg);
                return;
            }
            ftpClient.login("FTP_USER", "FTP_PASSWORD");
            // Login success is also judged from the reply code; on failure the client disconnects
            // before reporting.
            boolean loggedIn = FTPReply.isPositiveCompletion(ftpClient.getReplyCode());
            if (!loggedIn) {
                ftpClient.disconnect();
                Message msg = workHandler.obtainMessage();
                msg.what = EVENT_VERSION_DOWNLOAD_EXCEPTION;
                msg.obj = "登录失败";
                workHandler.sendMessage(msg);
                return;
            }
            ftpClient.changeWorkingDirectory("/update");
            // Passive mode and binary type are set before listing and transfer so that the package
            // bytes arrive unchanged.
            ftpClient.enterLocalPassiveMode();
            ftpClient.setControlEncoding("utf-8");
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            FTPFile[] remoteFiles = ftpClient.listFiles();
            // An empty remote directory is reported as an error without creating the local folder.
            if (remoteFiles.length==0){
                Message msg = workHandler.obtainMessage();
                msg.what = EVENT_VERSION_DOWNLOAD_EXCEPTION;
                msg.obj = "服务器没有文件";
                workHandler.sendMessage(msg);
                return;
            }
            // Files are saved under the public Downloads folder in a "zhclient" subfolder, created
            // when missing.
            File fileDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),"zhclient");
            if (!fileDir.exists()){
                fileDir.mkdirs();
            }
            downloadPath = fileDir.getAbsolutePath() + File.separator + fileName;
            // 目标文件是否找到标记（是否匹配）
            boolean targetFileFound = false;
            for (FTPFile remoteFile : remoteFiles) {
                // Only an entry whose name matches exactly is downloaded; targetFileFound records
                // whether one was seen.
                if (remoteFile.getName().equals(fileName)){
                    targetFileFound = true;
                    long localFileSize = 0; // 已经下载的文件大小
                    long remoteFileSize = remoteFile.getSize(); // 远程文件大小
                    File saveFile = new File(downloadPath);
                    // 本地存在文件
                    if (saveFile.exists()) {
                        // App更新
                        if (isAppUpdate) {
                            localFileSize = saveFile.length();
                            // 本地文件与远程文件大小相同且未暂停下载，视为已下载完成
                            if (localFileSize == remoteFileSize && !isPaused) {
                                Message msg = workHandler.obtainMessage();
                                msg.what = EVENT_VERSION_DOWNLOAD_COMPLETED;
                                msg.obj = new File(downloadPath);
                                workHandler.sendMessage(msg);
                                break;
                            } else if (localFileSize > remoteFileSize) {  // 本地文件和远程文件不同、已经存在的文件块大于远程文件时，删除本地块
                                localFileSize = 0;
                                saveFile.delete();
                            }
                        }else {
                            saveFile.delete();
                        }
                    }
                    // The step starts at the percentage already on disk: 1,500,000 of 5,000,000
                    // bytes gives 30. A remote size of 0 throws ArithmeticException here, which
                    // the outer catch reports as "未知错误".
                    long step = localFileSize * 100 / remoteFileSize;
                    OutputStream outputStream ;
                    //文件不存在，则创建文件
                    outputStream = new FileOutputStream(saveFile, true);
                    ftpClient.setRestartOffset(localFileSize);
                    InputStream inputStream = ftpClient.retrieveFileStream(remoteFile.getName());
                    byte[] buffer = new byte[1024];
                    int count;
                    // Reads 1024-byte chunks; the pause check comes before the write, so a chunk
                    // read after pausing is discarded.
                    while ((count = inputStream.read(buffer)) != -1) {
                        if (isPaused) {
                            break;
                        }
                        outputStream.write(buffer, 0, count);
                        if (isAppUpdate) {
                            localFileSize += count;
                            long progress;
                            try {
                                progress = (localFileSize * 100) / remoteFileSize;
                                // Progress is sent in 3-point steps, one step per chunk: with step
                                // at 30, reaching 33 sends 33, and the step is capped at 100.
                                if (progress - 3 >= step) {
                                    step += 3;
                                    if (step >= 100) {
                                        step = 100;
                                    }
                                    Message msg = workHandler.obtainMessage();
                                    msg.what = EVENT_VERSION_DOWNLOAD_PROGRESS_UPDATE;
                                    msg.obj = step;
                                    workHandler.sendMessage(msg);
                                }
                            } catch (Exception e) {
                                Log.e("UpdateService", "download: " + e.getMessage());
                                Message msg = workHandler.obtainMessage();
                                msg.what = EVENT_VERSION_DOWNLOAD_EXCEPTION;
                                msg.obj = "未知错误";
                                workHandler.sendMessage(msg);
                                return;
                            }
                        }
                    }
                    // Streams are closed before completePendingCommand, which reads the server's
                    // final reply for the transfer.
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    boolean complete = ftpClient.completePendingCommand();
                    if (complete) {
                        // 下载完成
                        if (!isPaused) {
                            Message msg = workHandler.obtainMessage();
                            msg.what = EVENT_VERSION_DOWNLOAD_COMPLETED;
                            msg.obj = new File(downloadPath);
                            workHandler.sendMessage(msg);
                        }
                    } else {
                        if (!isPaused) {
                            Message msg = workHandler.obtainMessage();
                            msg.what = EVENT_VERSION_DOWNLOAD_EXCEPTION;
                            msg.obj = "下载失败";
                            workHandler.sendMessage(msg);
                        }
                    }
                }

            }
            // Reached with no match when no listed name equalled fileName.
            if (!targetFileFound) {
                // 未找到匹配的文件
                Message msg = workHandler.obtainMessage();
                msg.what = EVENT_VERSION_DOWNLOAD_EXCEPTION;
                msg.obj = "找不到匹配的文件";
                workHandler.sendMessage(msg);

            }
            // Logout happens only on the normal path; the finally block disconnects in every case.
            ftpClient.logout();
        } catch (Exception e) {
            Log.e("UpdateService", "download: " + e.getMessage());
            Message msg = workHandler.obtainMessage();
            msg.what = EVENT_VERSION_DOWNLOAD_EXCEPTION;
            msg.obj = "未知错误";
            workHandler.sendMessage(msg);
        } finally {
            // Also runs after the early returns, for example when the directory is empty, so the
            // connection is closed there too; a failed disconnect posts another error message.
            if (ftpClient.isConnected()){
                try {
                    ftpClient.disconnect();
                }catch (Exception e){
                    Log.e("UpdateService", "download: " + e.getMessage());
                    Message msg = workHandler.obtainMessage();
                    msg.what = EVENT_VERSION_DOWNLOAD_EXCEPTION;
                    msg.obj = "断开连接失败";
                    workHandler.sendMessage(msg);
                }
            }
        }
    }
}
