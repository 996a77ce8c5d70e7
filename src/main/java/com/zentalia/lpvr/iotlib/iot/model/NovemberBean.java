/*
 * Carries a navigate value string together with a list of place entries whose type is nested
 * inside SubscribeTopicBean; IotSubscribeCallback.onNovemberListMessageCome receives it as its
 * argument.
 */
package com.zentalia.lpvr.iotlib.iot.model;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;

import java.util.List;

@NotProguard
public class NovemberBean {
    private String navigateValue;
    private List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList;

    public NovemberBean(String navigateValue, List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList) {
        this.navigateValue = navigateValue;
        // The list reference is kept as passed, so later changes to the caller's list are visible
        // through getPlaceList.
        this.placeList = placeList;
    }

    public String getNavigateValue() {
        return navigateValue;
    }

    public void setNavigateValue(String navigateValue) {
        this.navigateValue = navigateValue;
    }

    public List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> getPlaceList() {
        return placeList;
    }

    public void setPlaceList(List<SubscribeTopicBean.StateBean.DesiredBean.PlaceListBean> placeList) {
        this.placeList = placeList;
    }
}
