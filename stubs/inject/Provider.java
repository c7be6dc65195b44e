/*
 * Stand-in for the injection library's Provider, raw as the app/ code uses it.
 */
package inject;

public interface Provider {
    Object get();
}
