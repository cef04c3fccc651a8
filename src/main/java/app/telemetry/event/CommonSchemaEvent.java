/*
 * Telemetry log event that reads itself from a JSONObject and writes itself to a JSONStringer,
 * using the same keys both ways. ver, name and time are required on read. popSample, iKey, flags,
 * cV, ext and data are optional, and ext and data are nested objects with their own read and
 * write. equals and hashCode cover the base class and every one of these fields, so two events
 * parsed from equal JSON compare equal.
 */
package app.telemetry.event;

import datetime.DateFormatter;

import ingestion.BaseLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

import schema.Data;
import schema.Extensions;

import support.Helpers;

public final class CommonSchemaEvent extends BaseLog {
    @Override // ingestion.BaseLog
    public final void read(JSONObject object) throws JSONException {
        // getString throws JSONException if ver, name or time is missing, so an event without them
        // cannot be read.
        this.ver = object.getString("ver");
        this.name = object.getString("name");
        this.timestamp = DateFormatter.parse(object.getString("time"));
        // popSample, ext and data are assigned only when present, so on a reused instance a
        // missing key leaves the earlier value in place.
        if (object.has("popSample")) {
            this.popSample = Double.valueOf(object.getDouble("popSample"));
        }
        // optString with a null fallback gives null for an absent key instead of throwing.
        this.iKey = object.optString("iKey", null);
        this.flags = object.has("flags") ? Long.valueOf(object.getLong("flags")) : null;
        this.cV = object.optString("cV", null);
        if (object.has("ext")) {
            Extensions logExt = new Extensions();
            logExt.read(object.getJSONObject("ext"));
            this.ext = logExt;
        }
        if (object.has("data")) {
            Data logData = new Data();
            logData.read(object.getJSONObject("data"));
            this.data = logData;
        }
    }

    @Override // ingestion.BaseLog
    public final void write(JSONStringer jsonStringer) throws JSONException {
        jsonStringer.key("ver").value(this.ver);
        jsonStringer.key("name").value(this.name);
        // time is written back in the same DateFormatter form that read parses.
        jsonStringer.key("time").value(DateFormatter.format(this.timestamp));
        Helpers.writeOptional(jsonStringer, "popSample", this.popSample);
        Helpers.writeOptional(jsonStringer, "iKey", this.iKey);
        Helpers.writeOptional(jsonStringer, "flags", this.flags);
        Helpers.writeOptional(jsonStringer, "cV", this.cV);
        // ext and data are wrapped in their own JSON object under their key only when non-null;
        // otherwise the key is omitted.
        if (this.ext != null) {
            jsonStringer.key("ext").object();
            this.ext.write(jsonStringer);
            jsonStringer.endObject();
        }
        if (this.data != null) {
            jsonStringer.key("data").object();
            this.data.write(jsonStringer);
            jsonStringer.endObject();
        }
    }

    /**
     * Requires the exact same class and an equal base part, then compares each field so that two
     * nulls count as equal.
     */
    public final boolean isEqualTo(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || CommonSchemaEvent.class != obj.getClass() || !super.equals(obj)) {
            return false;
        }
        CommonSchemaEvent commonSchemaEvent = (CommonSchemaEvent) obj;
        String ver = this.ver;
        if (ver == null ? commonSchemaEvent.ver != null : !ver.equals(commonSchemaEvent.ver)) {
            return false;
        }
        String name = this.name;
        if (name == null ? commonSchemaEvent.name != null : !name.equals(commonSchemaEvent.name)) {
            return false;
        }
        Double popSample = this.popSample;
        if (popSample == null ? commonSchemaEvent.popSample != null : !popSample.equals(commonSchemaEvent.popSample)) {
            return false;
        }
        String iKey = this.iKey;
        if (iKey == null ? commonSchemaEvent.iKey != null : !iKey.equals(commonSchemaEvent.iKey)) {
            return false;
        }
        Long flags = this.flags;
        if (flags == null ? commonSchemaEvent.flags != null : !flags.equals(commonSchemaEvent.flags)) {
            return false;
        }
        String cV = this.cV;
        if (cV == null ? commonSchemaEvent.cV != null : !cV.equals(commonSchemaEvent.cV)) {
            return false;
        }
        Extensions ext = this.ext;
        if (ext == null ? commonSchemaEvent.ext != null : !ext.equals(commonSchemaEvent.ext)) {
            return false;
        }
        // The last field decides the result directly: equal when both data are null or data.equals
        // holds.
        Data data = this.data;
        Data otherData = commonSchemaEvent.data;
        if (data != null) {
            return data.equals(otherData);
        }
        if (otherData == null) {
            return true;
        }
        return false;
    }

    @Override
    public final boolean equals(Object obj) {
        return isEqualTo(obj);
    }

    public final int computeHashCode() {
        // Uses a multiply-by-31 chain over the base hash and each field, with 0 for null, matching
        // the fields equals compares. With every field null the result is super.hashCode() times
        // 31^8, wrapping on int overflow.
        int hashCode = super.hashCode() * 31;
        String ver = this.ver;
        int i = 0;
        int hashCode2 = (hashCode + (ver != null ? ver.hashCode() : 0)) * 31;
        String name = this.name;
        int hashCode3 = (hashCode2 + (name != null ? name.hashCode() : 0)) * 31;
        Double popSample = this.popSample;
        int hashCode4 = (hashCode3 + (popSample != null ? popSample.hashCode() : 0)) * 31;
        String iKey = this.iKey;
        int hashCode5 = (hashCode4 + (iKey != null ? iKey.hashCode() : 0)) * 31;
        Long flags = this.flags;
        int hashCode6 = (hashCode5 + (flags != null ? flags.hashCode() : 0)) * 31;
        String cV = this.cV;
        int hashCode7 = (hashCode6 + (cV != null ? cV.hashCode() : 0)) * 31;
        Extensions ext = this.ext;
        int hashCode8 = (hashCode7 + (ext != null ? ext.hashCode() : 0)) * 31;
        Data data = this.data;
        if (data != null) {
            i = data.hashCode();
        }
        return hashCode8 + i;
    }

    @Override
    public final int hashCode() {
        return computeHashCode();
    }

    public String cV;

    public Long flags;

    public Data data;

    public Extensions ext;

    public String iKey;

    public Double popSample;

    public String name;

    public String ver;

    @Override // ingestion.BaseLog
    public final String getType() {
        return "commonSchemaEvent";
    }
}
