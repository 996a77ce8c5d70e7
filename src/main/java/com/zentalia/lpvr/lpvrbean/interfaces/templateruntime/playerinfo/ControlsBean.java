/*
 * Gson target for one player control: its name and two flags, each of which reads false when
 * absent from the JSON.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.playerinfo;

/**
 * One entry of payload.controls of a RenderPlayerInfo directive.
 */
public class ControlsBean {
    private String name;
    private boolean enabled;
    private boolean selected;

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }
}
