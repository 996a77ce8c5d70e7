/*
 * Stand-in for React Native (the real bridge is native Android code that cannot load on a JVM).
 */
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
