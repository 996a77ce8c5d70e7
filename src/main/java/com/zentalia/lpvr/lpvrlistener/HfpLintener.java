/*
 * Reports the start and the stop of an HFP session.
 */
package com.zentalia.lpvr.lpvrlistener;

public interface HfpLintener {
    public void onHfpStart();
    public void onHfpStop();
}
