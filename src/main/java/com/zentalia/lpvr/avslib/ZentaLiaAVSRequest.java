/*
 * An empty package-private class with no members or behavior.
 */
package com.zentalia.lpvr.avslib;

class ZentaLiaAVSRequest {

}
