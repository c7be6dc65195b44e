package app.factory;

import android.content.Context;
import timing.TimeSource;

/**
 * Holds a context and two time sources, in the order TripleProviderFactory passes them.
 */
public final class ContextFactory {
  private final Context context;

  private final TimeSource param;

  private final TimeSource other;

  public ContextFactory(Context context, TimeSource param, TimeSource other) {
    this.context = context;
    this.param = param;
    this.other = other;
  }
}
