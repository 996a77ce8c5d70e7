/*
 * Declares a class with no public members, only a private tag and a private instance.
 */
package com.zentalia.lpvr.iotlib.iot.action

class MQTTResponseHandler {

    companion object {
        private val TAG = MQTTResponseHandler::class.java.canonicalName
        private val instance = MQTTResponseHandler()
    }
}
