package app.util;

import value.Value;

/**
 * Static helpers that ValueBridge builds on.
 */
public abstract class BaseBridge {
  private static final Value EMPTY = new Value(null);

  /**
   * The one shared empty Value.
   */
  public static Object empty() {
    return EMPTY;
  }
}
