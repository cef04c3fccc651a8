/*
 * Base of telemetry logs that read themselves from JSON and write themselves to JSON; subclasses
 * supply the type and the fields. Equality here compares only the class and the timestamp, so two
 * logs of the same class with equal or null timestamps are equal.
 */
package ingestion;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/** A telemetry log: its type, its time, and its JSON form. */
public abstract class BaseLog {

    public Date timestamp;

    public abstract void read(JSONObject object) throws JSONException;

    public abstract void write(JSONStringer writer) throws JSONException;

    public abstract String getType();

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Date other = ((BaseLog) obj).timestamp;
        return timestamp == null ? other == null : timestamp.equals(other);
    }

    @Override
    public int hashCode() {
        return timestamp != null ? timestamp.hashCode() : 0;
    }
}
