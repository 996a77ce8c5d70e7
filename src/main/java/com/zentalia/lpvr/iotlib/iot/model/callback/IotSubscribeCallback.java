/*
 * Callback contract with two events: a selection delivered as a raw string, and a NovemberBean
 * message.
 */
package com.zentalia.lpvr.iotlib.iot.model.callback;

import com.zentalia.lpvr.iotlib.iot.action.NotProguard;
import com.zentalia.lpvr.iotlib.iot.model.NovemberBean;

/**
 * @Description Iot相关的订阅回调
 */
@NotProguard
public interface IotSubscribeCallback {
    void onSelected(String bean);
    void onNovemberListMessageCome(NovemberBean msg);
}
