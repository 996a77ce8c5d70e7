/*
 * Wraps a single LPAVSDirective as a queue item, passing null to the AvsItem constructor where
 * other items pass their message id.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.errors;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

/**
 * responded an exception
 *
 */

public class AvsResponseException extends AvsItem {
    LPAVSDirective directive;

    public AvsResponseException(LPAVSDirective directive) {
        super(null);
        this.directive = directive;
    }

    public LPAVSDirective getDirective() {
        return directive;
    }
}
