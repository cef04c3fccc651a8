/*
 * Declares a single no-argument method that returns an untyped Object.
 */
package app.core.support;

public interface ValueProvider {
    public Object get();
}
