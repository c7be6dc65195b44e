/*
 * Exercises the factory and value helpers through their public entry points: factory providers
 * build a new object on each get, a DoubleCheckProvider-wrapped one caches its first result, and
 * ValueBridge converts, unwraps and shares one empty Value.
 */
package app;

import static org.junit.Assert.*;

import app.factory.ContextFactory;
import app.factory.ContextRegistry;
import app.factory.PairProviderFactory;
import app.factory.TripleProviderFactory;
import app.scoped.DoubleCheckProvider;
import app.util.ValueBridge;
import javax.inject.Provider;
import timing.TimeSource;
import value.Value;

import org.junit.Test;

public class AppPartsTest {

    /**
     * A null context is enough here, since ContextFactory and ContextRegistry only store what they
     * are given.
     */
    private final Provider context = () -> null;
    private final Provider time = () -> new TimeSource() {
    };
    private final TripleProviderFactory triple = TripleProviderFactory.create(context, time, time);

    @Test
    public void factoriesMakeANewObjectOnEachGet() {
        assertNotSame(triple.get(), triple.get());
        PairProviderFactory pair = PairProviderFactory.create(context, triple);
        ContextRegistry registry = pair.get();
        assertNotSame(registry, pair.get());
    }

    @Test
    public void wrappedFactoryGivesOneCachedObject() {
        Provider scoped = DoubleCheckProvider.wrap(triple);
        Object first = scoped.get();
        assertTrue(first instanceof ContextFactory);
        assertSame(first, scoped.get());
        // Wrapping a provider that is already wrapped gives back that same provider.
        assertSame(scoped, DoubleCheckProvider.wrap(scoped));
        assertThrows(NullPointerException.class, () -> DoubleCheckProvider.wrap(null));
    }

    @Test
    public void recursiveGetWithADifferentResultThrows() {
        Provider[] scoped = new Provider[1];
        int[] calls = {0};
        // The first get re-enters get before returning; the inner call, on count 2, returns one
        // object and the outer call then returns a different one, which the test expects to end in
        // IllegalStateException.
        scoped[0] = DoubleCheckProvider.wrap(() -> {
            if (++calls[0] == 1)
                scoped[0].get();
            return new Object();
        });
        assertThrows(IllegalStateException.class, scoped[0]::get);
    }

    @Test
    public void valueBridgeConvertsUnwrapsAndSharesEmpty() {
        Value fallback = new Value("default");
        assertSame(fallback, ValueBridge.convert(null, null, fallback));
        Value value = new Value(1);
        assertSame(value, ValueBridge.convert(null, value, fallback));
        // A plain object comes back wrapped in a new Value that holds it.
        assertEquals("x", ValueBridge.convert(null, "x", fallback).get());

        Value inner = new Value("inner");
        // Both outer layers are stripped and the innermost Value itself is returned.
        assertSame(inner, ValueBridge.unwrap(new Value(new Value(inner))));
        assertNull(ValueBridge.unwrap(null));

        assertSame(ValueBridge.empty(), ValueBridge.empty());
        assertNull(((Value) ValueBridge.empty()).get());
    }
}
