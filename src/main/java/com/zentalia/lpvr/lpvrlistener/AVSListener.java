package com.zentalia.lpvr.lpvrlistener;

import com.zentalia.lpvr.lpvrbean.interfaces.templateruntime.LPAVSMessage;

/**
 * Callbacks from the AVS layer: messages, speech state, recorder mode and recording level.
 */
public interface AVSListener {

    //AVS 返回的相关信息通知
    void zentaLiaAVSMessageCome(LPAVSMessage lpavsMessage);

    //AVS NLP 的状态通知
    void zentaLiaAVSSpeechStateChange(int speechStateCode);

    //AVS recorder model
    void lpAvsRecorderModeRecord();

    //AVS recorder model
    void lpAvsRecorderModePlayback();

    void recordMeterLevel(float level);
}
