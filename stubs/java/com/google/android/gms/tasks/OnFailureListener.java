/*
 * Stand-in for play-services-tasks' OnFailureListener.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
