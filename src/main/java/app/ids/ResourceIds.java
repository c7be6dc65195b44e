/*
 * Holds three integer resource identifiers as compile-time constants, with no behavior.
 */
package app.ids;

/**
 * Resource identifiers.
 */
public abstract class ResourceIds {
  public static final int resIdFirst = 2130903081;

  public static final int resIdSecond = 2130903196;

  public static final int resIdThird = 2130903224;
}
