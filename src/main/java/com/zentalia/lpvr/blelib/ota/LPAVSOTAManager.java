/*
 * Finds, downloads and hands off firmware updates for the connected device, leaving the flashing
 * itself to subclasses. deviceinfoReceived stores the device's project and versions and, unless QA
 * gating blocks it, starts check, which asks the update service on a pool thread and keeps the
 * answer in remoteEntity and the shared notifyEntity. start then compares remoteEntity with the
 * locally cached entity for the same project and either downloads the firmware through
 * OTADownloadManager or sets firmwarePath and calls onOtaCanUpgrade, the hook subclasses extend to
 * begin flashing. The fields firmwarePath, upgrading, upgradeFinished and callback are shared with
 * subclasses, which set the flags and report through the callback.
 */
package com.zentalia.lpvr.blelib.ota;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.google.gson.Gson;
import com.zentalia.lpvr.R;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.utility.AvsUtil;
import com.zentalia.lpvr.avslib.utility.ThreadPoolUtil;
import com.zentalia.lpvr.blelib.manager.LPAVSBTManager;
import com.zentalia.lpvr.blelib.ota.download.AwsInterceptor;
import com.zentalia.lpvr.blelib.ota.download.OTADownloadManager;
import com.zentalia.lpvr.lpvrbean.DeviceInformation;
import com.zentalia.lpvr.lpvrbean.OtaEntity;
import com.zentalia.lpvr.lpvrbean.OtaNotifyEntity;
import com.zentalia.lpvr.lpvrcallback.CheckOTACallback;
import com.zentalia.lpvr.lpvrcallback.LPAVSOTAManagerCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class LPAVSOTAManager {
    protected Context context;
    /**
     * Cached entities keyed by project name, loaded once in the constructor and read by start.
     */
    private final HashMap<String, OtaEntity> entityCache;
    /**
     * Default check endpoint; a "url_ota_check" preference overrides it for each request.
     */
    private String checkUrl = "https://api.ota-service.example/apiv1/bt/checkota";
    /**
     * A single instance refilled by every check on the pool thread and handed to the callbacks, so
     * later checks overwrite earlier values.
     */
    private OtaNotifyEntity notifyEntity = new OtaNotifyEntity();
    private DeviceInformation deviceInformation;
    /**
     * Set only when a check finds an update; until then start does nothing.
     */
    private OtaEntity remoteEntity;
    protected String firmwarePath;
    protected boolean upgrading;
    protected boolean upgradeFinished;
    protected LPAVSOTAManagerCallback callback;

    public LPAVSOTAManager(@NonNull Context context) {
        this.context = context;
        entityCache = OTADownloadManager.getInstance(context).loadEntities();
    }

    /**
     * Uses the cached entity when its main and sub versions are both at least the remote ones;
     * otherwise it replaces the project and downloads the remote entity.
     */
    public void start() {
        if (remoteEntity != null) {
            final OtaEntity local = entityCache.get(remoteEntity.getProject());
            if (local != null) {
                int mainresult = compareVersion(local.getRemoteMainVersion(), remoteEntity.getRemoteMainVersion());
                int subresult = compareVersion(local.getRemoteSubVersion(), remoteEntity.getRemoteSubVersion());
                // E.g. cached 1.2/0.5 against remote 1.2/0.4 gives 0 and 1, so the cache is used;
                // cached 1.1 against remote 1.2 gives -1 and forces a new download.
                if (mainresult >= 0 && subresult >= 0) {
                    if (local.isDownloadSuccess()) {
                        Log.i("ACTION_OTA_TAG", " LPAVSOTAManager : 开始升级...");
                        // Each URL ending in .ota or .bin, in any case, sets firmwarePath and
                        // calls onOtaCanUpgrade; other URLs are skipped.
                        for (String url : local.getFirmwareUrl()) {
                            if (url.toLowerCase().endsWith(".ota") || url.toLowerCase().endsWith(".bin")) {
                                setFirmwarePath(OTADownloadManager.getInstance(context).buildFilePath(local.getProject(), url));
                                onOtaCanUpgrade();
                            }
                        }
                    } else {
                        // The cached entity is current but its download never succeeded, so only
                        // that entity is downloaded again.
                        List<OtaEntity> list = new ArrayList<>();
                        list.add(local);
                        OTADownloadManager.getInstance(context).startDownload(list);
                    }
                } else {
                    // The remote entity is registered, the project is passed to deleteProject, and
                    // then the remote entity's download starts.
                    OTADownloadManager.getInstance(context).addEntity(remoteEntity);
                    OTADownloadManager.getInstance(context).deleteProject(remoteEntity.getProject());
                    List<OtaEntity> list = new ArrayList<>();
                    list.add(remoteEntity);
                    OTADownloadManager.getInstance(context).startDownload(list);
                }
            } else {
                OTADownloadManager.getInstance(context).addEntity(remoteEntity);
                OTADownloadManager.getInstance(context).deleteProject(remoteEntity.getProject());
                List<OtaEntity> list = new ArrayList<>();
                list.add(remoteEntity);
                OTADownloadManager.getInstance(context).startDownload(list);
            }
        }
    }

    /**
     * Compares dotted versions part by part, numbers as numbers: "1.10" is newer than "1.9".
     */
    private static int compareVersion(String a, String b) {
        // The dot is escaped because split takes a regular expression.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Missing parts count as "0", so "2" and "2.0.0" compare equal.
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            // The 18-digit limit keeps parseLong within range; longer or non-digit parts are
            // compared as text ignoring case, so "1.10a" sorts below "1.9a".
            int c = p.matches("\\d{1,18}") && q.matches("\\d{1,18}") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareToIgnoreCase(q);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    public void onOtaCanUpgrade() {
        // Cleared before subclasses connect, so completion must be seen again on this run.
        upgradeFinished = false;
        System.out.println(notifyEntity.toString());
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    /**
     * 设置升级的回调
     */
    public void setLPAVSOTAManagerCallback(LPAVSOTAManagerCallback callback) {
        this.callback = callback;
    }

    public LPAVSOTAManagerCallback getLPAVSOTAManagerCallback() {
        return callback;
    }

    /**
     * Subclasses halt any transfer in progress and clear upgrading.
     */
    public abstract void stop();

    public void setFirmwarePath(String path) {
        firmwarePath = path;
    }


    /**
     * 设备信息返回后回调
     */
    public void deviceinfoReceived(DeviceInformation device) {
        this.deviceInformation = device;
        // The check runs when the ota_qa resource is not "1", or when the debug switch is on.
        if (!TextUtils.equals("1", context.getString(R.string.ota_qa)) || LPAVSManager.getInstance(context).isSwitchDebug()) {
            check(new CheckOTACallback() {
                @Override
                public void onSuccess(OtaNotifyEntity entity) {
                    // Only a found update notifies; a "no update" result and every error are
                    // ignored here.
                    if (callback != null && entity != null) {
                        callback.lpavsOTAManagerCanUpgradeNotify(notifyEntity);
                    }
                }

                @Override
                public void onError(Exception exception) {

                }
            });
        }
    }

    public void retry() {
        // Reconnecting is left to the BT manager; nothing happens without one.
        LPAVSBTManager btManager = LPAVSManager.getInstance(context).getBtManager();
        if (btManager != null) {
            btManager.reConnect();
        }
    }

    /**
     * 检查更新
     */
    public void check(@NonNull final CheckOTACallback checkCallback) {
        // The request runs on a cached pool thread, so checkCallback is invoked on that worker
        // thread, not the caller's.
        ThreadPoolUtil.getInstance().getCachedPool().execute(new Runnable() {
            @Override
            public void run() {
                // Without device information from deviceinfoReceived, the check fails at once with
                // a null exception.
                if (deviceInformation == null) {
                    if (checkCallback != null) {
                        checkCallback.onError(null);
                    }
                    return;
                }
                Log.i("ACTION_OTA_TAG", " LPAVSOTAManager : 开始检查固件更新...");
                String projectpost = deviceInformation.getProject();
                if (TextUtils.isEmpty(projectpost)) {
                    // The device name stands in when the project is empty; if both are empty, the
                    // check fails.
                    projectpost = deviceInformation.getDeviceName();
                    if (TextUtils.isEmpty(projectpost)) {
                        Log.i("AVS_TAG", " LPAVSOTAManager : project为空...");
                        if (checkCallback != null) {
                            checkCallback.onError(null);
                        }
                        return;
                    }
                }
                final String project = projectpost.toLowerCase();
                Log.i("AVS_TAG", " LPAVSOTAManager : project === " + project);
                // Lower-cases the string and removes every "v", e.g. "V1.2" becomes "1.2".
                String newmainversion = deviceInformation.getMainVersion().toLowerCase().replace("v", "");
                String newsubversion = deviceInformation.getSubVersion().toLowerCase().replace("v", "");

                // The subclass picks the type sent in the notification and whether the device
                // reboots after flashing.
                if (LPAVSOTAManager.this instanceof BESOtaManager) {
                    notifyEntity.setType("bes");
                    notifyEntity.setReboot(false);
                } else if (LPAVSOTAManager.this instanceof ActionOtaManager) {
                    notifyEntity.setType("actions");
                    notifyEntity.setReboot(true);
                }

                notifyEntity.setMainVersion(newmainversion);
                notifyEntity.setSubVersion(newsubversion);

                Log.i("AVS_TAG", " LPAVSOTAManager : mainversion === " + newmainversion + "   subversion === " + newsubversion);
                // The query carries the lower-cased project, both versions and the ota_qa resource
                // value.
                String url = AvsUtil.getPreferences(context).getString("url_ota_check", checkUrl) + "?project=" + project + "&mainversion=" + newmainversion + "&subversion=" + newsubversion + "&qa=" + context.getString(R.string.ota_qa);
                System.out.println(url);

                //初始化创建凭证：aws创建用户的accesskey和secretkey, provisioned into the settings
                // ota_access_key and ota_secret_key, not shipped in the app
                AWSCredentialsProvider provider = new AWSCredentialsProvider() {
                    @Override
                    public AWSCredentials getCredentials() {
                        // Keys are read from preferences on every getCredentials call, and refresh
                        // does nothing, so changed preferences take effect on the next request.
                        return new BasicAWSCredentials(AvsUtil.getPreferences(context).getString("ota_access_key", ""), AvsUtil.getPreferences(context).getString("ota_secret_key", ""));
                    }

                    @Override
                    public void refresh() {

                    }
                };

                //添加AWS授权验证的拦截器
                AwsInterceptor interceptor = new AwsInterceptor(provider, "execute-api", "us-east-1");
                // Each check builds its own client with the AWS interceptor, which is given the
                // provider, service name and region.
                OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();
                //创建request对象
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                //创建Call对象，然后准备执行
                try {
                    // The request is synchronous, which is why the whole check runs off the
                    // caller's thread.
                    Response response = client.newCall(request).execute();
                    ResponseBody responseBody = response.body();
                    // A null body ends the check without calling checkCallback.
                    if (responseBody != null) {
                        if (response.isSuccessful()) {
                            String body = responseBody.string();
                            Log.i("AVS_TAG", " LPAVSOTAManager : response === " + body);
                            responseBody.close();
                            OtaEntity entity = new Gson().fromJson(body, OtaEntity.class);
                            // Status 0 is handled as a valid answer; any other status calls
                            // onError(null).
                            if (entity.getStatus() == 0) {
                                if (entity.isHasUpdate()) {
                                    notifyEntity.setNewMainVersion(entity.getRemoteMainVersion());
                                    notifyEntity.setNewSubVersion(entity.getRemoteSubVersion());
                                    notifyEntity.setReleaseDate(entity.getReleaseDate());
                                    notifyEntity.setReleaseNote(entity.getReleaseNote());
                                    // Each firmware URL ending in .ota or .bin overwrites the
                                    // previous one, so the last match is the one notified.
                                    for (String firmwareUrl : entity.getFirmwareUrl()) {
                                        if (firmwareUrl.toLowerCase().endsWith(".ota") || firmwareUrl.toLowerCase().endsWith(".bin")) {
                                            notifyEntity.setFirmwareUrl(firmwareUrl);
                                        }
                                    }
                                    // Stored for start, which does nothing until an update has
                                    // been found.
                                    remoteEntity = entity;
                                    if (checkCallback != null) {
                                        checkCallback.onSuccess(notifyEntity);
                                    }
                                } else {
                                    if (checkCallback != null) {
                                        checkCallback.onSuccess(null);
                                    }
                                }
                            } else if (checkCallback != null) {
                                checkCallback.onError(null);
                            }
                        } else {
                            // An unsuccessful HTTP status closes the body and reports
                            // onError(null).
                            responseBody.close();
                            if (checkCallback != null) {
                                checkCallback.onError(null);
                            }
                        }
                    }

                } catch (IOException e) {
                    // Network and read failures pass the IOException on to onError.
                    e.printStackTrace();

                    if (checkCallback != null) {
                        checkCallback.onError(e);
                    }
                }
            }
        });
    }

    /**
     * 喇叭状态
     */
    public class LPAVSUpgradingProgressState {
        /**
         * 下载中
         */
        public static final int LP_AVS_UPGRADING_PROGRESS_DOWNING = 0;
        /**
         * 升级中
         */
        public static final int LP_AVS_UPGRADING_PROGRESS_UPGRADING = 1;
        /**
         * 重启中
         */
        public static final int LP_AVS_UPGRADING_PROGRESS_REBOOTING = 2;
    }

    /**
     * 错误的状态
     */
    public class LPAVSUpgradingErrorState {
        /**
         * 链接喇叭蓝牙超时
         */
        public static final int LP_AVS_UPGRADING_ERROR_CONNECT_BLE_TIMEOUT = 0;
        /**
         * 下载超时
         */
        public static final int LP_AVS_UPGRADING_ERROR_DOWNLOAD_TIMEOUT = 1;
        /**
         * 升级固件错误
         */
        public static final int LP_AVS_UPGRADING_ERROR_UPGRADE = 2;
        /**
         * 喇叭重启超时
         */
        public static final int LP_AVS_UPGRADING_ERROR_REBOOT_TIMEOUT = 3;
        /**
         * 升级过程中断开蓝牙
         */
        public static final int LP_AVS_UPGRADING_ERROR_BLE_DISCONNECTED = 4;

    }
}
