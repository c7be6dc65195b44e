/*
 * Stand-in for the value library's Value: a holder of one object, which may itself be a Value.
 */
package value;

public class Value {

    private final Object content;

    public Value(Object content) {
        this.content = content;
    }

    public Object get() {
        return content;
    }
}
