package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

/**
 * 模板类型
 */

public class LPAVSMessage {
}
