/*
 * Runs in the background to fetch navigation data, keep its images on disk and show the floating
 * button. onCreate registers a receiver and starts an HttpTask, which uses this service's
 * onBackground to post login and device fields to the nav endpoint and passes the JSON reply to
 * onResult. When the version changes or cached images fail Tools.checkFile, tb_nav is wiped and
 * every image is downloaded on its own thread into tb_navcache. The thread whose save completes
 * the set copies tb_navcache into tb_nav, stores the version code and posts to MyHandler.
 * MyHandler adds the button only when the app is in use and the user is logged in, and a
 * "download" broadcast repeats the request.
 */
package com.cytalor.platform.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import com.cytalor.platform.bean.NavInfo;
import com.cytalor.platform.bean.NavItemInfo;
import com.cytalor.platform.comm.Constants;
import com.cytalor.platform.comm.HttpTask;
import com.cytalor.platform.comm.HttpTools;
import com.cytalor.platform.comm.LogHelp;
import com.cytalor.platform.comm.LoginUtil;
import com.cytalor.platform.comm.PlatformUtil;
import com.cytalor.platform.comm.PreferenceHelper;
import com.cytalor.platform.comm.Tools;
import com.cytalor.platform.comm.UrlManager;
import com.cytalor.platform.manager.MyWindowManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>功能描述：后台服务，用于获取导航数据及下载图片</p>
 */
public class NavService extends Service implements HttpTask.OnTaskListener {
    private Context context;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        RegisterReceiver();
        // savedPics counts images saved in the current download round; it starts at zero with the
        // service.
        savedPics = 0;
        // onBackground and onResult below are this service's listener callbacks for this task.
        new HttpTask(this, this).execute();
        LogHelp.i("startDownloadPic");
    }

    private void RegisterReceiver() {
        navServiceReceiver = new NavServiceReceiver();
        IntentFilter filter = new IntentFilter();
        // The action is the package name plus a constant suffix, so only broadcasts carrying this
        // app's prefixed action reach the receiver.
        filter.addAction(getPackageName() + Constants.NAVSERVICE_ACTION);
        registerReceiver(navServiceReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Both overlay windows are removed before the receiver is unregistered and the service
        // stops.
        MyWindowManager.getInstance().removeAllView(getApplicationContext());
        savedPics = 0;
        unregisterReceiver(navServiceReceiver);
        super.onDestroy();
    }

    @Override
    public JSONObject onBackground() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("version_code", PreferenceHelper.getVersionCode(this));
        map.put("uid", LoginUtil.getInstance().getUid(this));
        map.put("token", LoginUtil.getInstance().getToken(this));
        map.put("app_id", getPackageName());
        // The login type is turned into a String by concatenation because the map holds only
        // strings.
        map.put("type", PreferenceHelper.getLoginType(this) + "");
        map.put("device_id", Tools.getDeviceID(context));
        map.put("imei", Tools.getIMEI(context));
        map.put("msisdn", Tools.getMsisdn(context));
        map.put("language", Tools.getLanguage());
        map.put("os_version", Tools.getOsVersion());
        return HttpTools.httpPost(UrlManager.getHttpGetNav(), map);
    }

    private int savedPics;
    private NavServiceReceiver navServiceReceiver;
    private NavInfo info;

    /**
     * The message content is ignored; the button is built from the info field, so info must be set
     * before any message is sent.
     */
    Handler MyHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (PlatformUtil.getInstance().isInMyApp(NavService.this.context)) {
                if (LoginUtil.getInstance().isLogin()) {
                    LogHelp.i("createTBicon");
                    MyWindowManager.getInstance()
                            .createTBIcon(
                                    NavService.this.context
                                            .getApplicationContext(),
                                    info);
                }

            }

        }
    };

    @Override
    public void onResult(JSONObject result) {
        if (result != null) {
            LogHelp.i("result", result.toString());
            try {
                // On status 200 the data object is cached in preferences first, so the fallback
                // branches below can rebuild info from it later.
                if (result.getInt("status") == 200) {
                    PreferenceHelper.setNavJson(context,result.getJSONObject("data").toString());
                    info = new NavInfo();
                    info.setJson(result.getJSONObject("data"));

                    // The stored version code changes only after a completed download round, so an
                    // interrupted round makes the next status-200 reply download again.
                    if (!info.getVersionCode().equals(PreferenceHelper.getVersionCode(this))) {
                        Tools.delFolder(context.getFilesDir().getParent() + File.separator + "tb_nav");
                        downloadPic(info);
                    } else {
                        if (Tools.checkFile(this, info)) {
                            MyHandler.sendMessage(new Message());
                        } else {
                            Tools.delFolder(context.getFilesDir().getParent() + File.separator + "tb_nav");
                            downloadPic(info);
                        }
                    }


                } else {
                    // On any other status the cached JSON is used instead, and nothing happens
                    // when no JSON has been cached yet.
                    if (!TextUtils.isEmpty(PreferenceHelper.getNavJson(this))) {
                        info = new NavInfo();
                        info.setJson(new JSONObject(PreferenceHelper.getNavJson(context)));
                        if (Tools.checkFile(this, info)) {
                            MyHandler.sendMessage(new Message());
                        } else {
                            Tools.delFolder(context.getFilesDir().getParent() + File.separator + "tb_nav");
                            downloadPic(info);
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // A null result takes the same fallback, except that a failed file check downloads
            // again without first deleting tb_nav.
            if (!TextUtils.isEmpty(PreferenceHelper.getNavJson(this))) {
                info = new NavInfo();
                try {
                    info.setJson(new JSONObject(PreferenceHelper.getNavJson(context)));
                    if (Tools.checkFile(this, info)) {
                        MyHandler.sendMessage(new Message());
                    } else {
                        downloadPic(info);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * 下载图片
     *
     * @param info NAV数据
     */
    private void downloadPic(NavInfo info) {
        // One thread per image: background, icon and each item, so a full round is data.size() + 2
        // images, counted from zero.
        savedPics = 0;
        // The threads are not joined; each DownloadPic checks the shared count itself to detect
        // when the round is complete.
        Thread downloadPicThread = new Thread(new DownloadPic(info.getBgName(), info.getBgUrl()));
        downloadPicThread.start();
        downloadPicThread = new Thread(new DownloadPic(info.getIconName(), info.getIconUrl()));
        downloadPicThread.start();
        for (NavItemInfo navInfo : info.getData()) {
            Thread downloadThread = new Thread(new DownloadPic(navInfo.getPicName(), navInfo.getImageUrl()));
            downloadThread.start();
        }
    }

    /**
     * 下载图片类
     */
    class DownloadPic implements Runnable {
        private String picName;
        private String url;

        public DownloadPic(String picName, String url) {
            this.picName = picName;
            this.url = url;
        }

        @Override
        public void run() {
            try {
                // A null image is not saved, so savedPics never counts it.
                byte[] image = Tools.getImage(url);
                if (image != null) {
                    saveFileToPrivate(picName, image);
                }

                // The round completes when every image is saved; a null or failed image keeps
                // savedPics below that, so tb_navcache is not promoted.
                // One thread at a time checks the count, so a round is promoted once.
                synchronized (NavService.this) {
                    // With four items the target is 6, and only the thread whose save lifts
                    // savedPics to 6 passes this check, as saveFileToPrivate holds the same lock
                    // while it increments the count.
                    if (savedPics == info.getData().size() + 2) {
                        // tb_navcache is deleted only after a successful copy, and the version
                        // code is stored only if tb_nav then passes Tools.checkFile.
                        if (Tools.copyFolder(
                                context.getFilesDir().getParent() + File.separator + "tb_navcache",
                                context.getFilesDir().getParent() + File.separator + "tb_nav")) {
                            Tools.delFolder(context.getFilesDir().getParent() + File.separator + "tb_navcache");
                            if (Tools.checkFile(context, info)) {
                                LogHelp.i("DownloadPicSuccess");
                                PreferenceHelper.setVersionCode(context, info.getVersionCode());
                                MyHandler.sendMessage(new Message());
                                // savedPics is reset on success and when a round starts.
                                savedPics = 0;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 保存文件到私有目录
     *
     * @param picName
     * @param image
     */
    private synchronized void saveFileToPrivate(String picName, byte[] image) {
        // Images go to a tb_navcache folder beside the app's files directory, not inside it.
        String path = getFilesDir().getParent() + File.separator + "tb_navcache";
        try {
            File tbDir = new File(path);
            if (!tbDir.exists()) {
                tbDir.mkdirs();
            }
            File picFile = new File(tbDir.getAbsolutePath() + File.separator + picName);
            // A picName whose canonical path falls outside tb_navcache, such as one containing
            // "../", is skipped without writing or counting.
            if (!picFile.getCanonicalPath().startsWith(tbDir.getCanonicalPath() + File.separator)) {
                return;
            }
            try (FileOutputStream outputStream = new FileOutputStream(picFile)) {
                outputStream.write(image);
                outputStream.flush();
            }
            // The count rises only after the write and flush return, so a write that throws is not
            // counted.
            savedPics++;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public class NavServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as false, so only broadcasts with download set to true repeat
            // the nav request.
            boolean download = intent.getBooleanExtra("download", false);
            if (download) {
                new HttpTask(NavService.this, NavService.this).execute();
            }
        }

    }
}
