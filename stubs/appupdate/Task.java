/*
 * Stand-in for Google Play's task that carries the update info (an app store, not rebuilt here).
 */
package appupdate;

import java.util.function.Consumer;

public class Task<T> {

    private final T result;

    Task(T result) {
        this.result = result;
    }

    public Task<T> addOnSuccessListener(Consumer<T> listener) {
        listener.accept(result);
        return this;
    }
}
