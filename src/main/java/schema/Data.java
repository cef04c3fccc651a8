/*
 * Keeps a log's JSON object as it came, re-parsed into a private copy, and writes each key and
 * value back into a JSONStringer that the caller has opened. Equality and hash both use the
 * object's serialized text.
 */
package schema;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/** A log's free-form part: the keys of its JSON object, kept and written back as they came. */
public class Data {

    private JSONObject properties = new JSONObject();

    public void read(JSONObject object) throws JSONException {
        // Re-parsing the text makes a separate object, so later changes to the argument do not
        // reach properties.
        properties = new JSONObject(object.toString());
    }

    public void write(JSONStringer writer) throws JSONException {
        Iterator<String> keys = properties.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            writer.key(key).value(properties.get(key));
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Comparing the serialized text makes key order count, so equal keys and values in a
        // different order can compare unequal.
        return properties.toString().equals(((Data) obj).properties.toString());
    }

    @Override
    public int hashCode() {
        return properties.toString().hashCode();
    }
}
