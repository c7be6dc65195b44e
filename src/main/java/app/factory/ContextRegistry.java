package app.factory;

import android.content.Context;

/**
 * Holds a context and the ContextFactory that PairProviderFactory passes with it.
 */
public final class ContextRegistry {
  private final Context context;

  private final ContextFactory factory;

  public ContextRegistry(Context context, ContextFactory factory) {
    this.context = context;
    this.factory = factory;
  }
}
