/*
 * Singleton that downloads the firmware files of a queue of OtaEntity objects, one entity and one
 * URL at a time, on ThreadPoolUtil's decode executor. downloadNext moves an entity's URLs into
 * pendingUrls. downloadFirmware reads the size with a plain GET, pre-sizes a .tmp file and calls
 * downloadRange, which resumes from a .cache offset and removes the URL only once its body is
 * complete. downloadFirmware resubmits itself until pendingUrls is empty; checkAndUpgrade then
 * matches each file's MD5 against the .json manifest text and hands a passing .ota or .bin to
 * LPAVSOTAManager.
 */
package com.zentalia.lpvr.blelib.ota.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zentalia.lpvr.avslib.LPAVSManager;
import com.zentalia.lpvr.avslib.connection.ClientUtil;
import com.zentalia.lpvr.avslib.utility.AvsUtil;
import com.zentalia.lpvr.avslib.utility.ThreadPoolUtil;
import com.zentalia.lpvr.blelib.ota.LPAVSOTAManager;
import com.zentalia.lpvr.lpvrbean.OtaEntity;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * OTA固件管理类
 */
public class OTADownloadManager {
    private String baseDir;
    private Context context;
    /**
     * Created by downloadFirmware and written by downloadRange, so only one file can be in flight
     * at a time.
     */
    private File tempFile;
    private static OTADownloadManager instance;
    private final Gson gson;
    private HashMap<String, OtaEntity> entities = new HashMap<>();
    /**
     * Text of the last downloaded .json file. checkAndUpgrade looks for each firmware's MD5 hex as
     * a substring of it, and a null value fails every check.
     */
    private String manifest;
    // 下载的链接集合
    private List<String> pendingUrls = new ArrayList<>();
    // 下载队列
    private List<OtaEntity> pendingEntities;
    private Map<String, DownloadTask> tasks;

    private OTADownloadManager(@NonNull Context appContext) {
        this.context = appContext;
        gson = new Gson();
        tasks = new HashMap<>();
    }

    /**
     * Returns the text after the last slash, so .../fw/app.bin gives app.bin. With no slash,
     * lastIndexOf returns -1 and the whole URL is kept.
     */
    private String fileNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Keeps the caller's list itself, and downloadNext removes entries from it, so the list must
     * be mutable.
     */
    public void startDownload(List<OtaEntity> entities) {
        pendingEntities = entities;
        downloadNext();
    }

    /**
     * Also called from downloadFirmware once an entity's URLs are done, which walks the queue one
     * entity at a time.
     */
    public void downloadNext() {
        if (pendingEntities != null && !pendingEntities.isEmpty()) {
            OtaEntity entity = pendingEntities.remove(0);
            pendingUrls.addAll(entity.getFirmwareUrl());
            downloadFirmware(entity);
        }
    }

    private String projectDir(String project) {
        return getBaseDir() + project + File.separator;
    }

    public void deleteProject(String project) {
        deleteRecursively(new File(projectDir(project)));
    }

    /**
     * Returns without deleting anything when given a plain file. Directories are emptied depth
     * first and then removed.
     */
    private static void deleteRecursively(File file) {
        if (file == null || !file.exists() || !file.isDirectory()) {
            return;
        }

        for (File f : file.listFiles()) {
            if (f.isFile()) {
                f.delete();
            } else if (f.isDirectory()) {
                deleteRecursively(f);
            }
        }

        file.delete();
    }

    /**
     * 下载固件
     */
    private void downloadFirmware(final OtaEntity entity) {
        ThreadPoolUtil.getInstance().getDecodeExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (entity == null) {
                    return;
                }

                // Every URL of this entity has been removed as downloaded, so verify the files and
                // move on to the next entity.
                if (pendingUrls == null || pendingUrls.isEmpty()) {
                    checkAndUpgrade(entity);
                    downloadNext();
                    return;
                }

                // Size before the attempt. The finally block compares against it to tell whether
                // downloadRange removed the head URL, which is the file in flight.
                int pending = pendingUrls.size();
                try {
                    String url = pendingUrls.get(0);
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    // This request only learns the file size. Its body is closed unread, and the
                    // bytes come from the later range request.
                    Response response = ClientUtil.getInstance().getLongTimeoutClient().newCall(request).execute();
                    ResponseBody body = response.body();
                    // Returning here still runs the finally block, which finds pendingUrls
                    // unchanged and reports failure.
                    if (body == null) {
                        return;
                    }
                    if (response.isSuccessful()) {
                        long fileSize = body.contentLength();
                        closeQuietly(body);

                        FilePoint filePoint = new FilePoint(url, projectDir(entity.getProject()), fileNameFromUrl(url));
                        tempFile = new File(filePoint.getFilePath(), filePoint.getFileName() + ".tmp");
                        if (!tempFile.getParentFile().exists()) {
                            tempFile.getParentFile().mkdirs();
                        }
                        // Pre-sizing lets downloadRange write at any offset; try-with-resources
                        // closes the handle.
                        try (RandomAccessFile rFile = new RandomAccessFile(tempFile, "rw")) {
                            rFile.setLength(fileSize);
                        }

                        // rangeEnd is inclusive, so an 8192-byte file asks for bytes 0 to 8191.
                        downloadRange(filePoint, fileSize - 1);
                    } else {
                        closeQuietly(body);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The next file once this one is done. A download that fails stops, and the
                    // next start() resumes it from its .cache offset.
                    if (pendingUrls.size() < pending) {
                        // This submits a new executor task for the same entity rather than
                        // recursing on this stack. Once the last URL is removed, that task reaches
                        // checkAndUpgrade.
                        downloadFirmware(entity);
                    } else {
                        // Drops the entity's remaining URLs. downloadNext is not called here, so
                        // pendingEntities waits for the next start.
                        pendingUrls.clear();
                        reportFailed();
                    }
                }
            }
        });
    }

    private boolean paused;
    private boolean canceled;

    /**
     * 非多线程下载
     */
    public void downloadRange(FilePoint filePoint, final long rangeEnd) throws IOException {
        if (filePoint == null) {
            return;
        }
        // start is the first byte to request, 0 unless the cache file holds a saved offset.
        long start = 0;
        // 尝试从缓存中恢复状态，实现可续传
        File cacheFile = new File(filePoint.getFilePath(), filePoint.getFileName() + ".cache");
        // Mode rwd creates the cache file when absent and writes each offset to storage
        // synchronously.
        final RandomAccessFile cacheHandler = new RandomAccessFile(cacheFile, "rwd");
        if (cacheFile.exists()) {
            String startsPos = cacheHandler.readLine();
            System.out.println("===" + startsPos + "===");
            try {
                if (startsPos != null) {
                    // A saved 5096 gives start 5096; an empty file reads as null and start stays
                    // 0.
                    start = Integer.parseInt(startsPos.trim());
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        final long finalStart = start;
        // Requests bytes from start to rangeEnd inclusive, for example bytes=5096-8191 when
        // resuming an 8192-byte file.
        Request request = new Request.Builder()
                .header("RANGE", "bytes=" + finalStart + "-" + rangeEnd)
                .url(filePoint.getUrl())
                .build();
        Response response = ClientUtil.getInstance().getLongTimeoutClient().newCall(request).execute();
        ResponseBody body = response.body();
        if (body == null) {
            return;
        }
        // A 200 response with the full body is not used. Any code other than 206 leaves the URL
        // pending, and the caller then reports failure.
        if (response.code() == HttpURLConnection.HTTP_PARTIAL) {
            InputStream is = body.byteStream();
            RandomAccessFile target = new RandomAccessFile(tempFile, "rw");
            target.seek(finalStart);
            byte[] buffer = new byte[1024 << 2];
            int length = -1;
            int total = 0;
            while ((length = is.read(buffer)) > 0) {
                // Cancel deletes the saved offset so a later run starts from 0, while pause keeps
                // it for resuming. In both cases the URL stays, so the caller reports failure.
                if (canceled) {
                    closeQuietly(cacheHandler, target, is, body);
                    deleteFiles(cacheFile);
                    resetFlags();
                    return;
                }
                if (paused) {
                    closeQuietly(cacheHandler, target, is, body);
                    resetFlags();
                    return;
                }
                target.write(buffer, 0, length);
                total += length;
                final long currentProgress = finalStart + total;
                System.out.println(currentProgress * 1.0f / (1 + rangeEnd));

                LPAVSOTAManager otaManager = LPAVSManager.getInstance(context).getLpavsotaManager();
                // Only .bin and .ota files report progress. The fraction is offset over size, so
                // 4096 of 8192 bytes gives 0.5.
                if (otaManager != null && otaManager.getLPAVSOTAManagerCallback() != null
                        && (filePoint.getUrl().toLowerCase().endsWith(".bin") || filePoint.getUrl().toLowerCase().endsWith(".ota"))) {
                    otaManager.getLPAVSOTAManagerCallback().lpavsOTAUpgrading(LPAVSOTAManager.LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_DOWNING, currentProgress * 1.0f / (1 + rangeEnd));
                }
                // The current progress is recorded in the cache file in order to quickly recover from failures during resumable transfers
                cacheHandler.seek(0);
                cacheHandler.write((currentProgress + "").getBytes("UTF-8"));
            }
            closeQuietly(cacheHandler, target, is, body);
            // Delete the cache file.
            deleteFiles(cacheFile);
            File file = new File(filePoint.getFilePath(), filePoint.getFileName());
            // The final name appears only once the body has been read to end of stream.
            tempFile.renameTo(file);
            // A .json download becomes the manifest, replacing any earlier one.
            if (filePoint.getUrl().toLowerCase().endsWith(".json")) {
                manifest = readStream(new FileInputStream(file));
                System.out.println(manifest);
            }
            // Removing the head URL is the success signal that downloadFirmware's finally block
            // checks.
            pendingUrls.remove(0);
            resetFlags();
        } else {
            // resume download failed
            closeQuietly(cacheHandler, body);
            resetFlags();
        }
    }

    /**
     * Reached only from downloadFirmware after its null check, so entity is non-null here.
     */
    private void checkAndUpgrade(@Nullable OtaEntity entity) {
        for (String url : entity.getFirmwareUrl()) {
            if (url.toLowerCase().endsWith(".json")) {
                continue;
            }
            String filePath = buildFilePath(entity.getProject(), url);
            File file = new File(filePath);
            String md5 = MD5Filter.computeMd5(file);
            // A missing or unreadable file, or no manifest downloaded, fails like a wrong MD5.
            if (manifest == null || md5 == null || !manifest.contains(md5)) {
                file.delete();
                reportFailed();
            }
            // A file that fails verification is deleted above, so this branch is meant for a
            // verified .ota or .bin. setFirmwarePath is called before onOtaCanUpgrade.
            if ((url.toLowerCase().endsWith(".ota") || url.toLowerCase().endsWith(".bin")) && file.exists()) {
                entity.setDownloadSuccess(true);
                addEntity(entity);
                // 触发固件升级
                Log.i("ACTION_OTA_TAG", " OTADownloadManager :开始升级...");
                LPAVSManager.getInstance(context).getLpavsotaManager().setFirmwarePath(filePath);
                LPAVSManager.getInstance(context).getLpavsotaManager().onOtaCanUpgrade();
            }
            System.out.println(md5);
        }
    }

    /**
     * A download that broke off or failed its MD5 manifest: the app hears error 1.
     */
    private void reportFailed() {
        // Does nothing when no OTA manager or callback is registered.
        LPAVSOTAManager otaManager = LPAVSManager.getInstance(context).getLpavsotaManager();
        if (otaManager != null && otaManager.getLPAVSOTAManagerCallback() != null) {
            otaManager.getLPAVSOTAManagerCallback().lpavsOTAUpgradeFailedError(LPAVSOTAManager.LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_DOWNLOAD_TIMEOUT);
        }
    }

    public String buildFilePath(String project, String url) {
        return projectDir(project) + fileNameFromUrl(url);
    }

    /**
     * 读取InputStream的数据
     */
    private String readStream(InputStream is) {
        InputStreamReader isr;
        try {
            isr = new InputStreamReader(is, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            isr = null;
        }
        // Each line is appended with a newline, so non-empty text ends in one and CRLF line
        // endings become LF.
        BufferedReader br = new BufferedReader(isr);
        String readLine = "";
        StringBuilder sb = new StringBuilder("");
        try {
            while ((readLine = br.readLine()) != null) {
                sb.append(readLine);
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 保存更新信息
     */
    public void saveEntities() {
        // The whole map is written as one JSON string. apply saves asynchronously, so a crash
        // right after may lose it.
        if (gson != null) {
            String json = gson.toJson(entities);
            System.out.println(json);
            SharedPreferences preferences = AvsUtil.getPreferences(context.getApplicationContext());
            SharedPreferences.Editor edit = preferences.edit();
            edit.putString("ota_local_notepad", json);
            edit.apply();
        }
    }

    /**
     * 添加固件信息
     */
    public void addEntity(OtaEntity entity) {
        entities.put(entity.getProject(), entity);
        saveEntities();
    }

    /**
     * 查询已下载的固件信息
     */
    public HashMap<String, OtaEntity> loadEntities() {
        // Replaces the in-memory map with the stored one; a missing or empty value keeps the
        // current map.
        SharedPreferences preferences = AvsUtil.getPreferences(context.getApplicationContext());
        if (preferences.contains("ota_local_notepad")) {
            String json = preferences.getString("ota_local_notepad", null);
            System.out.println(json);
            if (!TextUtils.isEmpty(json)) {
                Type type = new TypeToken<HashMap<String, OtaEntity>>() {
                }.getType();
                entities = gson.fromJson(json, type);
            }
        }
        return entities;
    }

    /**
     * 获取本地存储的根目录
     *
     * @return baseDir
     */
    private String getBaseDir() {
        // Computed once, as the external storage root followed by lpvr and a separator.
        if (TextUtils.isEmpty(baseDir)) {
            baseDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "lpvr" + File.separator;
        }
        return baseDir;
    }

    /**
     * Only the first call's context is kept; contexts passed later are ignored.
     */
    public static OTADownloadManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (OTADownloadManager.class) {
                if (instance == null)
                    instance = new OTADownloadManager(context);
            }
        }
        return instance;
    }

    private void closeQuietly(Closeable... targets) {
        try {
            for (Closeable target : targets) {
                if (target != null) {
                    target.close();
                }
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            targets = null;
        }
    }

    private void deleteFiles(File... targets) {
        for (File file : targets) {
            if (file != null) {
                file.delete();
            }
        }
    }

    /**
     * Called on each finished, paused, cancelled or rejected range download, so one pause or
     * cancel affects only the file in flight.
     */
    private void resetFlags() {
        paused = false;
        canceled = false;
    }
}
