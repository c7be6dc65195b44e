/*
 * Stand-in for the scope library's Scope; the app/ code only passes it on.
 */
package scope;

public interface Scope {
}
