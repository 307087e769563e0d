/*
 * A process-wide static slot holding one InitListener for start-up code to report to.
 */
package com.dorrevik.util;

import com.dorrevik.InitListener;

public class ConstantsListener {
    /**
     * Set by the game before start-up; SdkLoadActor reports to it once and clears it.
     */
    public static InitListener sInitListener2;
}
