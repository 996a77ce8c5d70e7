/*
 * Checks and flashes firmware on a BLE-connected audio device through the ibluz library once the
 * base manager has a downloaded firmware file. onOtaCanUpgrade connects the device, and
 * connectionListener then builds a BluzManager and an OTAUpdater and asks the device for its
 * firmware version. A successful reply leads to startUpgrade, which builds an Update from
 * firmwarePath and the asset part config, checks the module number and starts the transfer.
 * Packets flow out through onSend to bluzManager.sendCustomData, and the device's replies flow
 * back through the custom-data listener into otaUpdater.onReceive. A disconnect releases both
 * objects and reports failure unless the update had completed.
 */
package com.zentalia.lpvr.blelib.ota;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.actions.ibluz.factory.BluzDeviceFactory;
import com.actions.ibluz.factory.IBluzDevice;
import com.actions.ibluz.manager.BluzManager;
import com.actions.ibluz.manager.BluzManagerData;
import com.actions.ibluz.ota.updater.OTAUpdater;
import com.actions.ibluz.ota.updater.OnCheckFirmwareListener;
import com.actions.ibluz.ota.updater.OnSendOtaDataListener;
import com.actions.ibluz.ota.updater.OnUpdateListener;
import com.actions.ibluz.ota.updater.Update;
import com.actions.ibluz.ota.updater.UpdatePartConfig;
import com.zentalia.lpvr.avslib.LPAVSManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implementing OnSendOtaDataListener lets the OTAUpdater built with this instance hand its
 * outgoing packets to onSend.
 */
public class ActionOtaManager extends LPAVSOTAManager implements OnSendOtaDataListener {

    private OTAUpdater otaUpdater;
    private UpdatePartConfig partConfig;

    private BluzManager bluzManager;
    private IBluzDevice bluzDevice;
    /**
     * fileVersion and moduleNum are read from the firmware file in startUpgrade; remoteVersion and
     * remoteModuleNum come from the device's version reply.
     */
    private String fileVersion = "";
    private String remoteVersion;
    private String moduleNum = "";
    private String remoteModuleNum;
    /**
     * Last progress fraction sent to the callback, kept between 0.01 and 1.
     */
    private float progress;

    public ActionOtaManager(@NonNull Context context) {
        super(context);
        // The field is still null here, so this always asks the factory for a new BLE device.
        bluzDevice = getBluzDevice();
        bluzDevice.setOnConnectionListener(connectionListener);
        // If OTA.xml cannot be read, the exception is only printed and partConfig stays null, and
        // that null is later passed to the Update builder.
        loadOtaConfig();
    }

    @Override
    public void onOtaCanUpgrade() {
        // The base call resets upgradeFinished, so any later disconnect counts as a failed upgrade
        // until onUpdateComplete sets it again.
        super.onOtaCanUpgrade();
        Log.i("BLE_TAG", " ActionOtaManager : 开始连接ota...");
        // The connection is attempted only when the AVS manager and its BT manager exist;
        // everything after this continues in connectionListener.onConnected.
        if (LPAVSManager.getInstance(context) != null && LPAVSManager.getInstance(context).getBtManager() != null) {
            connectDevice(LPAVSManager.getInstance(context).getBtManager().getValidDevice().getBluetoothDevice());
        }
    }

    @Override
    public void stop() {
        // Only suspends the transfer; the connection, manager and updater stay until a disconnect
        // releases them.
        upgrading = false;
        if (otaUpdater != null) {
            otaUpdater.suspendUpdate();
        }
    }

    private IBluzDevice getBluzDevice() {
        if (bluzDevice == null) {
            bluzDevice = BluzDeviceFactory.getDevice(context, "BLE");
        }
        return bluzDevice;
    }

    private void loadOtaConfig() {
        try (InputStream is = context.getAssets().open("OTA.xml")) {
            partConfig = new UpdatePartConfig(is);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始连接Action的芯片
     */
    private void connectDevice(BluetoothDevice device) {
        if (bluzDevice != null) {
            bluzDevice.connect(device);
        }
    }

    private void checkFirmwareVersion() {
        if (otaUpdater != null) {
            // The answer arrives later in checkFirmwareListener; with no updater, nothing happens
            // and no callback fires.
            otaUpdater.getFirmWareVersion(checkFirmwareListener);
        }
    }

    private OnCheckFirmwareListener checkFirmwareListener = new OnCheckFirmwareListener() {
        @Override
        public void onCheckFWVersionSuccess(String version, String module) {
            remoteVersion = version;
            remoteModuleNum = module;
            // A successful version reply is the only path into startUpgrade within this class.
            startUpgrade();
        }

        @Override
        public void onCheckFWVersionError(int i) {
            // The library's error code is dropped; every version-check failure is reported as
            // LP_AVS_UPGRADING_ERROR_UPGRADE.
            if (callback != null) {
                callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
            }
        }
    };

    private IBluzDevice.OnConnectionListener connectionListener = new IBluzDevice.OnConnectionListener() {
        @Override
        public void onConnected(BluetoothDevice bluetoothDevice) {
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : onConnected");
            onBluzDeviceChanged();
        }

        @Override
        public void onDisconnected(BluetoothDevice bluetoothDevice) {
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : onDisconnected");
            onBluzDeviceDisconnected();
        }
    };

    private void onBluzDeviceChanged() {
        Log.i("ACTION_OTA_TAG", "setBluzDeviceChanged");
        // Order matters: initOtaUpdater dereferences bluzManager, and checkFirmwareVersion does
        // nothing until otaUpdater exists.
        createBluzManager();
        initOtaUpdater();
        checkFirmwareVersion();
    }

    private void createBluzManager() {
        if (bluzDevice == null) {
            bluzManager = null;
        } else {
            bluzManager = new BluzManager(context, bluzDevice, new BluzManagerData.OnManagerReadyListener() {
                @Override
                public void onReady() {
                    Log.i("ACTION_OTA_TAG", "BluzManager onReady: ");
                    // releaseManager sets the field to null, so an onReady that comes after a
                    // disconnect does nothing.
                    if (bluzManager != null) {
                        bluzManager.setSystemTime();
                        bluzManager.setForeground(true);
                    }
                }
            });
        }
    }


    private void initOtaUpdater() {
        Log.i("ACTION_OTA_TAG", " ActionOtaManager : initOtaUpdater");
        // An updater is created only when none exists; releaseOta clears it on disconnect, so each
        // new connection gets a fresh updater wired to its new manager.
        if (otaUpdater == null) {
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : getOtaUpdater: new one");
            otaUpdater = new OTAUpdater(context, this);
            // Carries data from the device into the updater, the return path for what onSend
            // transmits.
            bluzManager.setOnCustomDataListener(
                    new BluzManagerData.OnCustomDataListener() {
                        @Override
                        public void onReady(byte[] bytes) {
                            otaUpdater.onReceive(bytes);
                        }
                    }
            );
        }
    }

    private void onBluzDeviceDisconnected() {
        Log.i("ACTION_OTA_TAG", " ActionOtaManager : setBluzDeviceDisconnected");
        // The updater is released before the manager it sends through, and upgrading is cleared
        // even when the callback is missing.
        releaseOta();
        releaseManager();
        upgrading = false;
        // A disconnect after onUpdateComplete is not reported as a failure.
        if (callback != null && !upgradeFinished) {
            callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
        }
    }

    private void releaseOta() {
        Log.i("ACTION_OTA_TAG", " ActionOtaManager : releaseOta");
        if (otaUpdater != null) {
            otaUpdater.release();
            otaUpdater = null;
        }
    }

    private void releaseManager() {
        Log.i("ACTION_OTA_TAG", " ActionOtaManager : releaseManager: ");
        if (bluzManager != null) {
            // The UI listener is detached before release so the released manager holds no
            // reference to it.
            bluzManager.setOnGlobalUIChangedListener(null);
            bluzManager.release();
            bluzManager = null;
        }
    }

    public void startUpgrade() {
        final Update.Builder builder = new Update.Builder();
        try {
            // A null or empty path adds no firmware to the builder.
            if (firmwarePath != null && firmwarePath.length() > 0) {
                builder.addFirmware(firmwarePath);
            }
            System.out.println(firmwarePath);
            builder.listener(new OnUpdateListener() {
                @Override
                public void onUpdateProgress(int currentProgress, int maxProgress) {

                    // Totals below 50 are reported as 0.01; otherwise the fraction gets 0.01
                    // added, e.g. 30 of 60 gives 0.51, and 60 of 60 gives 1.01, which is capped to
                    // 1.
                    if (maxProgress < 50) {
                        progress = 0 + 0.01f;
                    } else {
                        progress = (float) currentProgress / maxProgress + 0.01f;
                        if (progress >= 1.0f) {
                            progress = 1;
                        }
                    }
                    if (callback != null) {
                        callback.lpavsOTAUpgrading(LPAVSUpgradingProgressState.LP_AVS_UPGRADING_PROGRESS_UPGRADING, progress);
                    }
                    System.out.println("currentProgress === " + currentProgress + "  maxProgress == " + maxProgress);
                }

                @Override
                public void onUpdateError(int state) {
                    upgrading = false;
                    if (callback != null) {
                        callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
                    }
                    // States 1 to 4 and 153 only log a name; any other state is reported without a
                    // log line.
                    switch (state) {
                        case 1:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_FW_TOO_LARGE");
                            break;
                        case 2:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_FW_MISMATCH");
                            break;
                        case 3:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_VERSION_NAME_ILLEGAL");
                            break;
                        case 4:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_PART_CHEKSUM_FAIL");
                            break;
                        case 153:
                            Log.e("ACTION_OTA_TAG", " ActionOtaManager : ERROR_UNKNOWN");
                            break;
                        default:
                            break;
                    }
                }

                @Override
                public void onUpdateComplete() {
                    Log.i("ACTION_OTA_TAG", " ActionOtaManager : onUpdateComplete");
                    // Set before finishUpgrade so a disconnect that follows the confirm-and-reboot
                    // call is not reported as a failure.
                    upgradeFinished = true;
                    upgrading = false;
                    finishUpgrade();
                }
            });
            builder.partConfig(partConfig);
            Update update = builder.build();

            // Read from the built Update so the module number can be checked against the device's
            // before anything is sent.
            fileVersion = update.getFileVersion();
            moduleNum = update.getModuleNum();

            Log.i("ACTION_OTA_TAG", " ActionOtaManager : mFileModuleNum");
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : mMachineModuleNum");

            String NORMAL_PART = "普通分区";
            Log.i("ACTION_OTA_TAG", " ActionOtaManager : NORMAL_PART");

            // The catch below reports this refusal, as every other failure to start, with error 2.
            if (!moduleNum.equals(remoteModuleNum) && !moduleNum.equals(NORMAL_PART)) {
                // A firmware whose module number equals NORMAL_PART passes even when it differs
                // from the device's.
                throw new IllegalArgumentException("Can not update machine using firmware with different module num.");
            }
            // Without an updater (the device already disconnected), nothing is sent, upgrading
            // stays false and no callback fires.
            if (otaUpdater != null) {
                upgrading = true;
                otaUpdater.startUpdate(update);
                Log.i("ACTION_OTA_TAG", " ActionOtaManager : startUpdate");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any partly started transfer is suspended before the failure is reported.
            if (otaUpdater != null) {
                otaUpdater.suspendUpdate();
            }
            if (callback != null) {
                callback.lpavsOTAUpgradeFailedError(LPAVSUpgradingErrorState.LP_AVS_UPGRADING_ERROR_UPGRADE);
            }
        }
    }

    private void finishUpgrade() {
        if (otaUpdater != null) {
            // The device is told to commit and reboot before the success callback fires.
            otaUpdater.confirmUpdateAndReboot();
        }
        if (callback != null) {
            callback.lpavsOTAUpgradeSuccess();
        }
    }

    @Override
    public void onSend(byte[] bytes) {
        // Once releaseManager has run, outgoing packets are dropped.
        if (bluzManager != null) {
            bluzManager.sendCustomData(bytes);
        }
    }
}
