/*
 * Wraps the AWS IoT MQTT manager in one shared instance reached through getInstance.
 * connectWithCertificate closes any previous session, builds a new manager with a keepalive and a
 * last-will message, then loads the client certificate from a keystore file under the app's files
 * directory, writing it there first if its alias is missing. connectWithKeystore then connects,
 * and on each Connected status publishes an online shadow state and notifies the listener.
 * subscribeTopic, publish and disconnect act on whatever manager is current and do nothing before
 * the first connectWithCertificate. Errors throughout are caught and only logged.
 */
package com.zentalia.lpvr.iotlib.iot.action

import android.content.Context
import android.util.Log
import com.amazonaws.mobileconnectors.iot.AWSIotKeystoreHelper
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus
import com.amazonaws.mobileconnectors.iot.AWSIotMqttLastWillAndTestament
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import java.io.UnsupportedEncodingException
import java.security.KeyStore

class MqttInstance {

    /**
     * Replaced on every connectWithCertificate; null until the first call, during which publish,
     * subscribeTopic and disconnect do nothing.
     */
    private var mqttManager: AWSIotMqttManager? = null
    /**
     * Holds the client certificate and key loaded from the iot_keystore file, handed to connect in
     * connectWithKeystore.
     */
    private var keyStore: KeyStore? = null

    /**
     * Loads the credentials stored under alias certificateId if the keystore has them, otherwise
     * saves certificatePem and privateKey under that alias and loads them; both routes end in
     * connectWithKeystore.
     */
    fun connectWithCertificate(
        context: Context,
        clientId: String,
        endPoint: String,
        certificateId: String,
        certificatePem: String,
        privateKey: String,
        listener: OnConnectedListener
    ) {
        /**
         * 链接MQTT创建一些需要的参数
         */

        // Close the previous session before its manager is replaced, and drop its key store so
        // that this registration's certificate is loaded; errors from that are only logged.
        disconnect()
        keyStore = null
        // clientId doubles as the device id in both shadow topics built below.
        mqttManager = AWSIotMqttManager(clientId, endPoint)

        if (null != mqttManager) {
            // Set keepalive to 10 seconds.  Will recognize disconnects more quickly but will also send
            // MQTT pings every 10 seconds.
            mqttManager!!.setKeepAlive(10)
        }

        // Under MQTT last-will rules the broker publishes the offline state here if the client
        // drops without a clean disconnect; this topic has the lwt/ prefix, unlike the $aws topic
        // that receives the online state.
        val lastWillTopic = "lwt/things/$clientId/shadow/update"

        // You can customize the last will topic
        if (null != mqttManager) {
            mqttManager!!.mqttLastWillAndTestament =
                AWSIotMqttLastWillAndTestament(
                    lastWillTopic,
                    "{\"state\": {\"reported\": {\"connect_status\": \"offline\"}}}",
                    AWSIotMqttQos.QOS0
                )
        }
        // The iot_keystore file lives in the app's private files directory, so it persists across
        // launches and holds the entries of every certificate id.
        val path = context.filesDir.path
        try {
            /**
             * 通过PEM文件从KeyStore中查找证书。
             */
            val keystorePresent =
                AWSIotKeystoreHelper.isKeystorePresent(path, "iot_keystore")

            if (keystorePresent) {
                val aliasPresent = AWSIotKeystoreHelper.keystoreContainsAlias(
                    certificateId, path,
                    "iot_keystore", "password"
                )
                // Returning after this connect keeps the save path below from running as well.
                if (aliasPresent) {
                    Log.i("iot service", "Certificate $certificateId found in keystore - using for MQTT.")
                    // Load credentials from keystore
                    keyStore = AWSIotKeystoreHelper.getIotKeystore(
                        certificateId, path,
                        "iot_keystore", "password"
                    )
                    connectWithKeystore(clientId, listener)
                    return
                } else {
                    Log.i("iot service", "Key/cert $certificateId not found in keystore.")
                }
            } else {
                Log.i("iot service", "Keystore $path/iot_keystore not found.")
            }
        } catch (e: Exception) {
            // Any keystore read error falls through to the save path below, which writes the
            // certificate again.
            Log.e("iot service", "An error occurred retrieving cert/key from keystore." + e.message)
        }

        // Reached when no stored certificate was loaded; the PEM strings from the registration
        // result are written under certificateId.
        if (keyStore == null) {
            Log.i("iot service", "Cert/key was not found in keystore - creating new key and certificate.")
            try {
                // Store the certificate in the key store.
                AWSIotKeystoreHelper.saveCertificateAndPrivateKey(
                    certificateId, certificatePem,
                    privateKey, path, "iot_keystore", "password"
                )
                // Load credentials from keystore
                keyStore = AWSIotKeystoreHelper.getIotKeystore(
                    certificateId, path,
                    "iot_keystore", "password"
                )
                connectWithKeystore(clientId, listener)
            } catch (e: Exception) {
                // If saving or loading fails, no connect is tried and the listener is never
                // called.
                Log.e("iot service", "Exception occurred when generating new private key and certificate."+e.message)
            }
        }
    }

    /**
     * A null keyStore makes the !! throw inside the try, so that failure is only logged; a null
     * manager skips connect with no log at all.
     */
    fun connectWithKeystore(uuid: String, listener: OnConnectedListener) {
        try {
            mqttManager?.connect(keyStore!!, object : AWSIotMqttClientStatusCallback {
                override fun onStatusChanged(
                    status: AWSIotMqttClientStatus,
                    throwable: Throwable?
                ) {
                    Log.i("iot service", "Status = $status")
                    // Other statuses are only logged. This runs on each Connected report, not only
                    // the first, so the online state is published and the listener called again
                    // after every reconnect the manager reports.
                    if (status === AWSIotMqttClientStatus.Connected) {
                        // The escaped dollar sign keeps $aws literal instead of a Kotlin template;
                        // the payload reports online and sends desired as null.
                        val topic = "\$aws/things/$uuid/shadow/update"
                        publish(
                            topic,
                            "{\"state\": {\"reported\": {\"connect_status\": \"online\"}, \"desired\": null}}"
                        )
                        listener.onConnected()
                    }
                }
            })
        } catch (e: Exception) {
            Log.e("iot service", "Connection error." + e.message)
        }

    }

    fun subscribeTopic(topic: String, deviceUid: String, listener: OnMessageArrived) {
        Log.i("iot service", "subscribeTopic: topic = $topic")
        try {
            // QoS0 delivers each message at most once; the topic string is used as given.
            mqttManager?.subscribeToTopic(
                topic, AWSIotMqttQos.QOS0,
                object : AWSIotMqttNewMessageCallback {
                    override fun onMessageArrived(topic: String?, data: ByteArray?) {
                        try {
                            // Payload bytes are decoded as UTF-8 before reaching the listener.
                            val s = String(data!!, Charsets.UTF_8)
                            Log.i("iot service", "subscribeToTopic response $s")
                            listener.onNewMessage(s)
                        } catch (e: UnsupportedEncodingException) {
                            Log.e(
                                "iot service",
                                "subscribeToTopic  UnsupportedEncodingException " + e.message
                            )
                        }
                    }
                })
        } catch (e: Exception) {
            Log.e("iot service", "subscribeToTopic  Exception " + e.message)
        }
    }

    fun disconnect() {
        try {
            // The manager is kept after disconnecting, so later publish calls still reach it and
            // any error is only logged.
            mqttManager?.disconnect()
        } catch (e: Exception) {
            Log.e("iot service", "disconnect  Exception " + e.message)
        }
    }

    fun publish(topic: String, message: String) {
        try {
            /**
             * 链接Amazon MQTT订阅服务并发送MQTT消息事实信息到订阅源
             */
            mqttManager?.publishString(message, topic, AWSIotMqttQos.QOS0)
        } catch (e: Exception) {
            Log.e("iot service", "publish  Exception " + e.message)
        }
    }


    interface OnConnectedListener {
        fun onConnected()
    }

    interface OnMessageArrived {
        fun onNewMessage(msg: String?)
    }

    companion object {

        private val TAG = MqttInstance::class.java.canonicalName
        /**
         * Created with the class; getInstance always returns this one object, so every caller
         * shares its manager and keystore.
         */
        private val instance: MqttInstance = MqttInstance()

        fun getInstance() = instance
    }
}
