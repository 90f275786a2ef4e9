/*
 * An immutable metric record that moves between several forms. It is made by named or numeric with
 * the current MRGS.timeUnix, copied with a user and device by withUser during enrichment, and
 * turned into JSON by toJson and back by fromJson. The name field decides the shape: an event with
 * a name writes only the name, and one without a name writes the four numbers.
 */
package games.my.mrgs.metrics;

import games.my.mrgs.MRGS;
import games.my.mrgs.internal.MRGSDefine;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One metric: either a named one or a numbered one with a value, a level and an object id. It
 * keeps the time it was added and, once enriched, the user and the device it belongs to.
 */
public final class MetricEvent {

    private static final String J_NAME = "name";
    private static final String J_ID = "id";
    private static final String J_VALUE = "value";
    private static final String J_LEVEL = "level";
    private static final String J_OBJECT_ID = "objectId";
    private static final String J_TIME = "time";

    // null for a numbered metric
    private final String name;
    /**
     * Meaningful only when name is null; named events carry zeros in id, value, level and
     * objectId.
     */
    private final int id;
    private final int value;
    private final int level;
    private final int objectId;
    // Seconds from MRGS.timeUnix
    private final int time;
    /**
     * Null until withUser. toJson writes null as an empty string, so an event restored through
     * fromJson holds "" instead.
     */
    private final String userId;
    private final String deviceId;

    private MetricEvent(String name, int id, int value, int level, int objectId, int time,
                        String userId, String deviceId) {
        this.name = name;
        this.id = id;
        this.value = value;
        this.level = level;
        this.objectId = objectId;
        this.time = time;
        this.userId = userId;
        this.deviceId = deviceId;
    }

    public static MetricEvent named(String name) {
        return new MetricEvent(name, 0, 0, 0, 0, MRGS.timeUnix(), null, null);
    }

    public static MetricEvent numeric(int id, int value, int level, int objectId) {
        return new MetricEvent(null, id, value, level, objectId, MRGS.timeUnix(), null, null);
    }

    /**
     * Returns a copy of this event that belongs to the given user and device.
     */
    MetricEvent withUser(String userId, String deviceId) {
        // The time stays the creation time, not the time of enrichment.
        return new MetricEvent(name, id, value, level, objectId, time, userId, deviceId);
    }

    /**
     * The event as the server takes it: "name" for a named metric, "id", "value", "level" and
     * "objectId" for a numbered one; "time", "userId" and "deviceId" for both.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        if (name != null) {
            json.put(J_NAME, name);
        } else {
            json.put(J_ID, id);
            json.put(J_VALUE, value);
            json.put(J_LEVEL, level);
            json.put(J_OBJECT_ID, objectId);
        }
        json.put(J_TIME, time);
        json.put(MRGSDefine.J_USER_ID, userId == null ? "" : userId);
        json.put(MRGSDefine.J_DEVICE_ID, deviceId == null ? "" : deviceId);
        return json;
    }

    static MetricEvent fromJson(JSONObject json) {
        // optString gives an empty string for an absent key, so restored events never have null
        // ids.
        final String userId = json.optString(MRGSDefine.J_USER_ID);
        final String deviceId = json.optString(MRGSDefine.J_DEVICE_ID);
        // Whether the name key is present, not what it holds, decides that the event is named. A
        // missing numeric key reads as 0 through optInt.
        return new MetricEvent(
                json.has(J_NAME) ? json.optString(J_NAME) : null,
                json.optInt(J_ID),
                json.optInt(J_VALUE),
                json.optInt(J_LEVEL),
                json.optInt(J_OBJECT_ID),
                json.optInt(J_TIME),
                userId,
                deviceId);
    }
}
