/*
 * Stand-in for the timing library's TimeSource; the app/ code only passes it on.
 */
package timing;

public interface TimeSource {
}
