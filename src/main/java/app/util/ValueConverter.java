package app.util;

import scope.Scope;
import value.Value;

/**
 * Converts plain objects to Values and back.
 */
public final class ValueConverter {
  private ValueConverter() {
  }

  /**
   * null gives defaultValue, a Value is returned as it is, any other object is wrapped.
   */
  public static Value convert(Scope scope, Object v, Value defaultValue) {
    if (v == null) {
      return defaultValue;
    }
    if (v instanceof Value) {
      return (Value) v;
    }
    return new Value(v);
  }

  /**
   * The innermost of Values nested in one another; null for null.
   */
  public static Value unwrap(Value value) {
    while (value != null && value.get() instanceof Value) {
      value = (Value) value.get();
    }
    return value;
  }
}
