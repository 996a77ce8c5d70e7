/*
 * Declares an empty utility class with no fields or methods.
 */
package com.zentalia.lpvr.avslib.speechutils.utils;

public class PreferenceUtils {
}
