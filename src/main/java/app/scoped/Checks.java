/*
 * Null check that throws NullPointerException without a message and otherwise returns its argument
 * unchanged.
 */
package app.scoped;

/**
 * Argument checks for the providers.
 */
public final class Checks {
  private Checks() {
  }

  public static Object checkNotNull(Object reference) {
    if (reference == null) {
      throw new NullPointerException();
    }
    return reference;
  }
}
