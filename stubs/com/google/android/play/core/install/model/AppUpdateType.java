/*
 * Stand-in for Google Play's update type constants (an app store, not rebuilt here).
 */
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int FLEXIBLE = 0;
}
