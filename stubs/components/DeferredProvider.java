// Stand-in for Firebase components' deferred provider (name as the code uses it): delegate stays
// EMPTY until provided, then handler is told it. Java, as the code sets handler to null and calls it.
package components;

import inject.Provider;

public class DeferredProvider {
    public static final Provider EMPTY = () -> null;

    public Handler handler = provider -> {};
    public Provider delegate = EMPTY;

    public interface Handler {
        void handle(Provider provider);
    }
}
