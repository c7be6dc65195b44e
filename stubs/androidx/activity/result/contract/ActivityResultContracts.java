/*
 * Stand-in for androidx.activity's ActivityResultContracts: names the one contract the app uses,
 * asking for a single runtime permission and answering whether it was granted.
 */
package androidx.activity.result.contract;

public final class ActivityResultContracts {
    public static final class RequestPermission {
    }
}
