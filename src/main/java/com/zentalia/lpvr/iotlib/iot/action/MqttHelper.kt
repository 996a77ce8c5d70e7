/*
 * Registers a device with the IoT account service and then opens its MQTT connection through the
 * shared MqttInstance. registerDevice either reuses the registration result cached in
 * IOTLocalPreference or sends a new registration request. In both cases a
 * ResponseEntity.ResultBean reaches startConnect, which hands its endpoint, certificate and key to
 * MqttInstance. IOTLocalPreference, keyed by uuid, is the shared state: the registered flag and
 * result JSON are written after a successful request, and the connected flag after MQTT connects.
 * subscribeTopic, publish and disconnect only forward to MqttInstance, so they have effect only
 * once startConnect has created its manager.
 */
package com.zentalia.lpvr.iotlib.iot.action

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.zentalia.lpvr.iotlib.iot.model.upload.EndpointsBean
import com.zentalia.lpvr.iotlib.iot.utils.GsonUtil
import com.zentalia.lpvr.iotlib.okhttp.HttpRequestUtils
import com.zentalia.lpvr.iotlib.okhttp.OkHttpResponseItem
import com.zentalia.lpvr.iotlib.util.NetworkUtils
import com.zentalia.lpvr.lpvrbean.ResponseEntity
import java.util.Locale

@NotProguard
object MqttHelper {

    /**
     * The listener is called only when a connection is made; a failed request, a non-zero code or
     * a null response is only logged or ignored, so callers get no failure callback.
     */
    fun registerDevice(
        context: Context,
        accessToken: String,
        isLogin: Boolean,
        uuid: String,
        endpoints: EndpointsBean?,
        deviceGroupName: String,
        deviceTypeId: String,
        listener: OnConnectedListener
    ) {
        // Cached data is reused only when isLogin is false; isLogin true forces a new registration
        // even for an already registered uuid.
        if (IOTLocalPreference.isRegistered(uuid)
                && !isLogin
        ) {
            Log.i("iot service", "device have been registered")
            val registeredDevice = IOTLocalPreference.getRegisteredDevice(uuid)
            val resultBean = GsonUtil.parseJsonToBean(
                registeredDevice,
                ResponseEntity.ResultBean::class.java
            )
            // If the cached JSON cannot be parsed, the method does not return here but falls
            // through and registers again.
            if (resultBean != null) {
                startConnect(context, resultBean, listener)
                return
            }
        }

        val modeName = Build.MODEL

        val macAddress = NetworkUtils.getMacAddress(context.applicationContext)

        val hardwareVersion = macAddress
        val firmwareVersion = macAddress

        val cookieBean = EndpointsBean.CookieBean()
        var country = Locale.getDefault().country
        // Example: a default locale country of CN is sent as HK, while US passes through
        // unchanged.
        country = if (TextUtils.equals("CN", country)) "HK" else country
        cookieBean.countryCode = country

        // With null endpoints no endpoint id, friendly name or country code is sent; otherwise the
        // caller's bean is changed in place.
        if (null != endpoints) {
            endpoints.endpointId = uuid
            endpoints.friendlyName = modeName
            endpoints.cookie = cookieBean
        }

        IOTAccountRequestManager.registerDevice(
            accessToken, modeName, deviceGroupName, uuid, macAddress,
            hardwareVersion, deviceTypeId, firmwareVersion,
            endpoints, null,
            object : HttpRequestUtils.ResultCallback<Any>() {
                override fun onSuccess(response: Any?) {
                    if (null != response) {
                        // The response is cast to OkHttpResponseItem and its body parsed as
                        // ResponseEntity.
                        val bean = GsonUtil.parseJsonToBean(
                            (response as OkHttpResponseItem).body,
                            ResponseEntity::class.java
                        )
                        if (bean != null && !TextUtils.isEmpty(bean.code)) {
                            // Success needs code exactly "0" and a non-null result. Flag and JSON
                            // are stored before connecting, so a later call without isLogin takes
                            // the cached path even if this connection fails.
                            if (bean.code == "0" && null != bean.result) {
                                Log.i(
                                    "iot service",
                                    "iotAddDeviceToServices result is successed, code == 0."
                                )
                                //保存设备注册状态
                                IOTLocalPreference.saveRegistered(uuid)
                                //保存设备iotCore信息
                                IOTLocalPreference.saveRegisteredDevice(
                                    uuid,
                                    GsonUtil.toJson(bean.result)
                                )
                                startConnect(context, bean.result, listener)
                            } else {
                                Log.e(
                                    "iot service",
                                    "iotAddDeviceToServices result is successed, but code is not 0. failed:" + bean.message
                                )
                            }
                        }
                    }
                }

                override fun onFailure(e: Exception) {
                    Log.e("iot service", "iotAddDeviceToServices onFailure: " + e.message)
                }
            })
    }

    fun startConnect(
        context: Context,
        result: ResponseEntity.ResultBean,
        listener: OnConnectedListener
    ) {
        // deviceUid from the result serves both as the MQTT client id and as the key of the
        // connected flag.
        val uuid = result.deviceUid
        Log.i("iot service", "startConnect: uuid = $uuid")
        MqttInstance.getInstance().connectWithCertificate(
            context.applicationContext, uuid,
            result.clientRestEndpoint, result.certificateUid, result.certificatePem,
            result.privateKey,
            object : MqttInstance.OnConnectedListener {
                override fun onConnected() {
                    // The connected flag is saved before the caller's listener runs.
                    IOTLocalPreference.saveConnected(uuid)
                    listener.onConnected()
                }
            })
    }

    @NotProguard
    interface OnConnectedListener {
        fun onConnected()
    }

    /**
     * Adapts MqttInstance.OnMessageArrived to this object's own OnMessageArrived, so callers
     * depend only on MqttHelper's interface.
     */
    fun subscribeTopic(topic: String, deviceUid: String, listener: OnMessageArrived) {
        MqttInstance.getInstance().subscribeTopic(topic, deviceUid,
            object : MqttInstance.OnMessageArrived {
                override fun onNewMessage(msg: String?) {
                    listener.onNewMessage(msg)
                }
            })
    }

    /**
     * Before startConnect has created a manager, this does nothing.
     */
    fun publish(topic: String, message: String) {
        MqttInstance.getInstance().publish(topic, message)
    }

    fun disconnect() {
        MqttInstance.getInstance().disconnect()
    }

    @NotProguard
    interface OnMessageArrived {
        fun onNewMessage(message: String?)
    }
}
