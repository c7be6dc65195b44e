/*
 * Static pass-throughs that hand value conversion, unwrapping and the empty placeholder to
 * ValueConverter and BaseBridge without adding logic.
 */
package app.util;

import scope.Scope;
import value.Value;

public abstract class ValueBridge extends BaseBridge {

    public static Value convert(Scope scope, Object v, Value defaultValue) {
        return ValueConverter.convert(scope, v, defaultValue);
    }

    public static Value unwrap(Value value) {
        return ValueConverter.unwrap(value);
    }

    public static Object empty() {
        // The BaseBridge qualifier is needed, because an unqualified empty() here would call this
        // hiding method itself and recurse forever.
        return BaseBridge.empty();
    }

}
