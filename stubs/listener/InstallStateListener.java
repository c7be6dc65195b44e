/*
 * Stand-in for Google Play's install state listener (an app store, not rebuilt here).
 */
package listener;

public interface InstallStateListener {
    void onStateUpdate(Object state);
}
