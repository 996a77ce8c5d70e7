/*
 * Concrete AbstractAudioRecorder that adds and overrides nothing.
 */
package com.zentalia.lpvr.avslib.speechutils;

public class RawAudioRecorder extends AbstractAudioRecorder {
}
