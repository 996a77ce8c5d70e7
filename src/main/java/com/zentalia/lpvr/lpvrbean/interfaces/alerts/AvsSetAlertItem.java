/*
 * Carries the values of one SetAlert directive from parsing to the code that schedules and sounds
 * the alert. The constructor stores every argument as given, with no checks, and keeps the
 * caller's list objects rather than copies.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.alerts;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

import java.util.List;

/**
 * Alerts.SetAlert. Only token, type and scheduledTime go into the Alerts context JSON; the other
 * fields are transient.
 */
public class AvsSetAlertItem extends AvsItem {
    private String type;
    /**
     * Kept as the directive's time string; nothing here parses it into a date.
     */
    private String scheduledTime;
    private transient String backgroundAlertAsset;
    private transient List<LPAVSDirective.Asset> assets;
    private transient List<String> assetPlayOrder;
    private transient int loopCount;
    private transient long loopPauseInMilliSeconds;

    public AvsSetAlertItem(String token, String type, String scheduledTime, String backgroundAlertAsset,
                           List<LPAVSDirective.Asset> assets, List<String> assetPlayOrder, int loopCount,
                           long loopPauseInMilliSeconds) {
        // The token is stored in AvsItem, whose field Gson writes next to this class's
        // non-transient fields.
        super(token);
        this.type = type;
        this.scheduledTime = scheduledTime;
        this.backgroundAlertAsset = backgroundAlertAsset;
        this.assets = assets;
        this.assetPlayOrder = assetPlayOrder;
        this.loopCount = loopCount;
        this.loopPauseInMilliSeconds = loopPauseInMilliSeconds;
    }

    public String getType() {
        return type;
    }

    public String getScheduledTime() {
        return scheduledTime;
    }
}
