/*
 * Static helpers. Two of them throw when a value is null and name the parameter or expression in
 * the message. writeOptional leaves out any JSON key whose value is null.
 */
package support;

import org.json.JSONException;
import org.json.JSONStringer;

public final class Helpers {

    private Helpers() {
    }

    public static void checkParameterIsNotNull(Object value, String name) {
        // A null parameter gives NullPointerException, while a null expression result below gives
        // IllegalStateException.
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: " + name);
        }
    }

    public static void checkExpressionValueIsNotNull(Object value, String expression) {
        if (value == null) {
            throw new IllegalStateException(expression + " must not be null");
        }
    }

    /** Writes the key only when the value is not null. */
    public static void writeOptional(JSONStringer writer, String key, Object value) throws JSONException {
        if (value != null) {
            writer.key(key).value(value);
        }
    }
}
