/*
 * Declares an empty public class that defines no fields or methods.
 */
package com.zentalia.lpvr.blelib.utils;

public class AESUtil {
}
