/*
 * Wraps a provider so its get() result is computed once and then cached for all later calls, using
 * double-checked locking on a volatile field.
 */
package app.scoped;

import javax.inject.Provider;

public final class DoubleCheckProvider implements Provider {
  /**
   * Private sentinel meaning no value yet, so a delegate that returns null still gets cached.
   */
  private static final Object UNINITIALIZED = new Object();

  private volatile Provider delegate;

  private volatile Object instance = UNINITIALIZED;

  private DoubleCheckProvider(Provider delegate) {
    this.delegate = delegate;
  }

  public static Provider wrap(Provider delegate) {
    Checks.checkNotNull(delegate);
    // Wrapping an already wrapped provider returns it unchanged instead of adding a second layer.
    if (delegate instanceof DoubleCheckProvider) {
      return delegate;
    }
    return new DoubleCheckProvider(delegate);
  }

  /**
   * Accepts the result if nothing was stored yet or the same object was stored; a different stored
   * value can only come from the delegate re-entering get() on this provider and finishing first.
   */
  public static Object checkResult(Object instance, Object result) {
    if (instance == UNINITIALIZED || instance == result) {
      return result;
    }
    throw new IllegalStateException(
        "Scoped provider was invoked recursively returning "
        + "different results: " + instance + " & " + result + ". This is likely "
            + "due to a circular dependency.");
  }

  @Override
  public Object get() {
    Object result = instance;
    if (result == UNINITIALIZED) {
      synchronized (this) {
        result = instance;
        // Second check under the lock: another thread may have stored the value while this one
        // waited.
        if (result == UNINITIALIZED) {
          result = delegate.get();
          // If delegate.get() throws, instance stays UNINITIALIZED and the delegate is kept, so
          // the next call tries again.
          instance = checkResult(instance, result);
          // Once instance is set, no later call reaches the delegate, so the reference is dropped
          // and can be collected.
          delegate = null;
        }
      }
    }
    return result;
  }
}
