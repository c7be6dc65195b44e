/*
 * Creates a new ContextFactory on every get() call from a Context and two TimeSource values, each
 * pulled fresh from its own provider. The static create method only forwards to the constructor,
 * and newInstance builds the object from plain values with no provider involved.
 */
package app.factory;

import android.content.Context;
import javax.inject.Provider;
import app.scoped.ScopedProvider;
import timing.TimeSource;

public final class TripleProviderFactory implements ScopedProvider {
  private final Provider contextProvider;

  private final Provider paramProvider;

  private final Provider otherProvider;

  public TripleProviderFactory(Provider contextProvider, Provider paramProvider,
      Provider otherProvider) {
    this.contextProvider = contextProvider;
    this.paramProvider = paramProvider;
    this.otherProvider = otherProvider;
  }

  public static TripleProviderFactory create(Provider contextProvider,
      Provider paramProvider, Provider otherProvider) {
    return new TripleProviderFactory(contextProvider, paramProvider, otherProvider);
  }

  public static ContextFactory newInstance(Context context, TimeSource param, TimeSource other) {
    return new ContextFactory(context, param, other);
  }

  @Override
  public ContextFactory get() {
    // Providers are read in the order context, param, other; a value of the wrong type fails its
    // cast.
    return newInstance((Context) contextProvider.get(), (TimeSource) paramProvider.get(), (TimeSource) otherProvider.get());
  }
}
