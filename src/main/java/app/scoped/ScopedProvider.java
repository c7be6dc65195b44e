package app.scoped;

import javax.inject.Provider;

/**
 * A provider interface implemented by the generated factories.
 */
public interface ScopedProvider extends Provider {
}
