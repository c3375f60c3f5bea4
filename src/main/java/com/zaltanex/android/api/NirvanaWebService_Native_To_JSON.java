/*
 * Serializes Task, Tag and Preference models into the JSON save payload sent to the web service,
 * mirroring the key names the JSON-to-native side reads. Values are fetched by property name
 * through CKObject.getValueForKey, and the getValid* readers substitute a default (empty string, 0
 * or "0") for null or unexpected types. The per-model builders produce one JSON object each, and
 * createJSONPayloadForSavingEverything stamps each with its save method and joins them into one
 * array string. Edit times go out as whole seconds since the epoch, start and due dates as
 * yyyyMMdd.
 */
package com.zaltanex.android.api;

import com.zaltanex.android.models.Preference;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.obnovia.appcorekit.kvo.CKObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NirvanaWebService_Native_To_JSON {
    /**
     * Returns the property as text and never null: null becomes "" and a non-String value uses its
     * string form, so an Integer 5 yields "5".
     */
    static String getValidString (CKObject obj, String key) {
        String output = null;
        Object value = obj.getValueForKey(key);
        if (value == null) {
            output = "";
        } else {
            if (value == null || !(value instanceof String)) {
                output = "" + value;
            } else {
                output = (String) value;
            }
        }
        return output;
    }
    /**
     * Accepts a numeric String or an Integer; null, an empty string and any other type, including
     * Long, give 0.
     */
    static int getValidInt (CKObject obj, String key) {
        int value = 0;
        Object o = obj.getValueForKey(key);
        if (o != null) {
            if (o instanceof String) {
                String string = (String) o;
                value = (string.length() > 0) ? Integer.parseInt(string) : 0;
            } else if (o instanceof Integer) {
                value = (Integer) o;
            }
        }
        return value;
    }
    /**
     * Reads only String and Long values, so an Integer property gives 0 here.
     */
    static long getValidLong (CKObject obj, String key) {
        long value = 0;
        Object o = obj.getValueForKey(key);
        if (o != null) {
            if (o instanceof String) {
                String string = (String) o;
                value = (string.length() > 0) ? Long.parseLong(string) : 0;
            } else if (o instanceof Long) {
                value = (Long) o;
            }
        }
        return value;
    }
    /**
     * Converts a Date to whole seconds since the epoch as text, truncating milliseconds, so 1500
     * ms gives "1"; anything else gives "0", which the reading side turns back into a null date.
     */
    static String getValidTimestampInSeconds (CKObject obj, String key) {
        String output = "0";
        Object value = obj.getValueForKey(key);
        if (value != null && value instanceof Date) {
            Date date = (Date) value;
            long timestamp = date.getTime() / 1000;
            output = ""+timestamp;
        }
        return output;
    }
    /**
     * Formats a Date as yyyyMMdd in the default time zone, matching the parser on the reading
     * side; a missing date becomes "" so the key is still sent.
     */
    static String getValidDate (CKObject obj, String key) {
        String output = "";
        Object value = obj.getValueForKey(key);
        if (value != null && value instanceof Date) {
            Date date = (Date) value;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            output = sdf.format(date);
        }
        return output;
    }
    /**
     * Narrows a Long sequence value to an int; non-Long values give 0. For example 12345678901 has
     * 11 digits and becomes 12345678, while 1234567890 is kept as is.
     */
    static int getValidSequenceNumber (CKObject obj, String key) {
        int outputInt = 0;
        Object value = obj.getValueForKey(key);
        if (value != null && value instanceof Long) {
            String string = (value) + "";
            // Values with 11 or more digits are in milliseconds
            if (string.length() >= 11) {
                Long valueInSeconds = ((Long) value) / 1000;
                outputInt = valueInSeconds.intValue();
            } else {
                outputInt = ((Long) value).intValue();
            }
        }
        return outputInt;
    }
    /**
     * Wraps the tag list in commas like the reading side; since getValidString never returns null,
     * a missing list becomes a lone ",", and "a,b" becomes ",a,b,".
     */
    static String getValidTagString (CKObject obj, String key) {
        String output = getValidString(obj, key);
        if (output != null) {
            output = output.trim();
            if (!output.endsWith(","))
                output = output + ",";
            if (!output.startsWith(","))
                output = "," + output;
        }
        return output;
    }
    /**
     * Deleted tasks are sent as a short record of id, state and deletion times; all others carry
     * every field plus its edit time. Property names differ from wire keys, for example parent to
     * parentid, effort to energy, time to etime and taskScheduling to ps. A JSONException yields
     * null, which the payload builder skips.
     */
    static JSONObject createJSONObjectForTask (Task task) {
        JSONObject output = null;
        try {
            output = new JSONObject();
            output.put("id", getValidString(task, "id"));
            output.put("state", getValidInt(task, "state"));
            output.put("_state", getValidTimestampInSeconds(task, "stateEditingDate"));
            if (task.getState() == Task.ETaskState.ETaskStateDeleted.ordinal()) {
                // deleted and _deleted both carry the state edit time in seconds, so the server
                // receives a nonzero deletion marker whenever that date is set.
                output.put("deleted", task.getState() == Task.ETaskState.ETaskStateDeleted.ordinal() ? getValidTimestampInSeconds(task, "stateEditingDate") : "0");
                output.put("_deleted", task.getState() == Task.ETaskState.ETaskStateDeleted.ordinal() ? getValidTimestampInSeconds(task, "stateEditingDate") : "0");
            } else {
                output.put("type", getValidInt(task, "type"));
                output.put("parentid", getValidString(task, "parent"));
                output.put("name", getValidString(task, "name"));
                output.put("note", getValidString(task, "note"));
                output.put("tags", getValidTagString(task, "tagKeys"));
                output.put("energy", getValidInt(task, "effort"));
                output.put("etime", getValidInt(task, "time"));
                output.put("duedate", getValidDate(task, "dueDate"));
                output.put("startdate", getValidDate(task, "startDate"));
                output.put("waitingfor", getValidString(task, "waitingFor"));
                output.put("ps", getValidInt(task, "taskScheduling"));
                output.put("seq", getValidSequenceNumber(task, "seq"));
                output.put("seqp", getValidSequenceNumber(task, "seqp"));
                // The focus sequence is sent only for tasks in focus; other tasks send 0.
                output.put("seqt", task.isFocus() ? getValidSequenceNumber(task, "seqt") : 0);
                // completed and cancelled hold the matching edit time when set and "0" otherwise,
                // so flag and time travel in one value; a null cancelled counts as false.
                output.put("completed", task.isDone() ? getValidTimestampInSeconds(task, "doneEditingDate") : "0");
                output.put("cancelled", (task.getCancelled() != null && task.getCancelled()) ? getValidTimestampInSeconds(task, "cancelledEditingDate") : "0");
                output.put("updated", getValidTimestampInSeconds(task, "updateDate"));
                output.put("_type", getValidTimestampInSeconds(task, "typeEditingDate"));
                output.put("_parentid", getValidTimestampInSeconds(task, "parentEditingDate"));
                output.put("_name", getValidTimestampInSeconds(task, "nameEditingDate"));
                output.put("_note", getValidTimestampInSeconds(task, "noteEditingDate"));
                output.put("_tags", getValidTimestampInSeconds(task, "tagKeysEditingDate"));
                output.put("_energy", getValidTimestampInSeconds(task, "effortEditingDate"));
                output.put("_etime", getValidTimestampInSeconds(task, "timeEditingDate"));
                output.put("_duedate", getValidTimestampInSeconds(task, "dueDateEditingDate"));
                output.put("_startdate", getValidTimestampInSeconds(task, "startDateEditingDate"));
                output.put("_waitingfor", getValidTimestampInSeconds(task, "waitingForEditingDate"));
                output.put("_ps", getValidTimestampInSeconds(task, "taskSchedulingEditingDate"));
                output.put("_seq", getValidTimestampInSeconds(task, "seqEditingDate"));
                output.put("_seqp", getValidTimestampInSeconds(task, "seqpEditingDate"));
                output.put("_seqt", getValidTimestampInSeconds(task, "seqtEditingDate"));
                output.put("_completed", getValidTimestampInSeconds(task, "doneEditingDate"));
                output.put("_cancelled", getValidTimestampInSeconds(task, "cancelledEditingDate"));
            }
        } catch (JSONException e) {
            output = null;
        }
        return output;
    }
    /**
     * Tags are keyed by "key" and no deleted field is written here.
     */
    static JSONObject createJSONObjectForTag (Tag tag) {
        JSONObject output = null;
        try {
            output = new JSONObject();
            output.put("key", getValidString(tag, "key"));
            output.put("type", getValidInt(tag, "type"));
            output.put("email", getValidString(tag, "email"));
            output.put("_type", getValidTimestampInSeconds(tag, "typeEditingDate"));
            output.put("_email", getValidTimestampInSeconds(tag, "emailEditingDate"));
        } catch (JSONException e) {
            output = null;
        }
        return output;
    }
    /**
     * Only the value has an edit time; the key is sent without one.
     */
    static JSONObject createJSONObjectForPreference (Preference preference) {
        JSONObject output = null;
        try {
            output = new JSONObject();
            output.put("key", getValidString(preference, "key"));
            output.put("value", getValidString(preference, "value"));
            output.put("_value", getValidTimestampInSeconds(preference, "valueEditingDate"));
        } catch (JSONException e) {
            output = null;
        }
        return output;
    }

    /**
     * Builds one flat array holding tasks, then tags, then preferences, each object tagged with
     * the save method for its kind; null lists are skipped, so all-null input gives "[]".
     */
    public static String createJSONPayloadForSavingEverything (List<Task> tasks, List<Tag> tags, List<Preference> preferences) {
        JSONArray output = new JSONArray();
        if (tasks != null) {
            for (Task task : tasks) {
                JSONObject json = createJSONObjectForTask(task);
                if (json != null) {
                    try {
                        json.put("method", "task.save");
                    } catch (JSONException e) {}
                    output.put(json);
                }
            }
        }
        if (tags != null) {
            for (Tag tag : tags) {
                JSONObject json = createJSONObjectForTag(tag);
                if (json != null) {
                    try {
                        json.put("method", "tag.save");
                    } catch (JSONException e) {}
                    output.put(json);
                }
            }
        }
        if (preferences != null) {
            for (Preference preference : preferences) {
                JSONObject json = createJSONObjectForPreference(preference);
                if (json != null) {
                    try {
                        json.put("method", "pref.save");
                    } catch (JSONException e) {}
                    output.put(json);
                }
            }
        }
        return output.toString();
    }
}
