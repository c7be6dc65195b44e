/*
 * Creates a ContextRegistry from a Context and a ContextFactory each time get() is called, reading
 * both from the two providers stored at construction. newInstance does the same from plain values,
 * without any provider.
 */
package app.factory;

import android.content.Context;
import javax.inject.Provider;
import app.scoped.ScopedProvider;

public final class PairProviderFactory implements ScopedProvider {
  private final Provider contextProvider;

  private final Provider objectProvider;

  public PairProviderFactory(Provider contextProvider,
      Provider objectProvider) {
    this.contextProvider = contextProvider;
    this.objectProvider = objectProvider;
  }

  public static PairProviderFactory create(Provider contextProvider,
      Provider objectProvider) {
    return new PairProviderFactory(contextProvider, objectProvider);
  }

  public static ContextRegistry newInstance(Context context, Object object) {
    // The object must be a ContextFactory; any other type makes this cast throw
    // ClassCastException.
    return new ContextRegistry(context, (ContextFactory) object);
  }

  @Override
  public ContextRegistry get() {
    return newInstance((Context) contextProvider.get(), objectProvider.get());
  }
}
