/*
 * Converts JSON returned by the web service into User, Task, Tag and Preference models. Small
 * getValid* readers each fetch one key and turn a missing key or empty value into null, so model
 * constructors receive null for absent fields. The create*FromJSONObject builders combine these
 * readers. createEverythingFromJSONObject walks a results array, routes each element by its task,
 * tag or pref key, collects deleted tasks and tags as id sets, and reports the whole batch to a
 * handler in one call. Edit timestamps arrive in seconds and are shifted by a caller-supplied
 * offset before becoming Dates.
 */
package com.zaltanex.android.api;

import com.zaltanex.android.models.Preference;
import com.zaltanex.android.models.Tag;
import com.zaltanex.android.models.Task;
import com.zaltanex.android.models.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and keep no state between calls, so they can be called in any order.
 */
class NirvanaWebService_JSON_To_Native {

    /**
     * Returns the named value as text, or null when the key is absent (the JSONException is
     * swallowed) or the value is empty, so callers need not tell "" from missing.
     */
    public static String getValidString (JSONObject json, String name) {
        String output = null;
        try {
            output = json.getString(name);
            output = (output != null && output.length() > 0) ? (output) : null;
        } catch (JSONException e) {}
        return output;
    }

    /**
     * Wraps a comma-separated tag list so every tag, including the first and last, is enclosed by
     * commas; null when the key is missing or empty.
     */
    public static String getValidTagString (JSONObject json, String name) {
        String output = getValidString(json, name);
        if (output != null) {
            output = output.trim();
            StringBuilder modifiedTagString = new StringBuilder(output);
            // Both tests look at the trimmed string, not the builder, so "a,b" becomes ",a,b," and
            // a whitespace-only value becomes ",," because the empty trimmed string fails both
            // tests.
            if (!output.startsWith(",")) {
                modifiedTagString.insert(0, ",");
            }
            if (!output.endsWith(",")) {
                modifiedTagString.append(",");
            }
            output = modifiedTagString.toString();
        }
        return (output != null && output.length() > 0) ? (output) : null;
    }
    /**
     * Reads a Unix time in seconds, adds serverOffsetSeconds, then scales to milliseconds for
     * Date; for example "100" with an offset of 5 gives 105000 ms. A missing key, an empty string
     * or "0" yields null rather than the epoch.
     */
    public static Date getValidDateFromTimestampInSeconds (JSONObject json, String name, Long serverOffsetSeconds) {
        Date output = null;
        try {
            String tmpString = json.getString(name);
            Long tmpTimestamp = null;
            if (tmpString != null && !tmpString.isEmpty() && tmpString.compareTo("0") != 0) {
                tmpTimestamp = (Long.parseLong(tmpString) + serverOffsetSeconds) * 1000;
            }
            output = (tmpTimestamp != null) ? (new Date(tmpTimestamp)) : null;
        } catch (JSONException e) {}
        return output;
    }
    /**
     * Parses a calendar day written as yyyyMMdd as midnight in the device's default time zone; a
     * missing key or unparseable text yields null.
     */
    public static Date getValidDateWithFormatYYYYMMDD (JSONObject json, String name, Long serverOffsetSeconds) {
        Date output = null;
        try {
            String tmpString = json.getString(name);
            // SimpleDateFormat instances are not thread-safe, so creating one per call keeps
            // concurrent parses independent.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            output = sdf.parse(tmpString);
        } catch (JSONException | ParseException e) {}
        return output;
    }
    /**
     * Reads the value as a string and parses it as a decimal int; an empty string or a missing key
     * gives null.
     */
    public static Integer getValidInt (JSONObject json, String name) {
        Integer output = null;
        try {
            String tmpString = json.getString(name);
            output = (tmpString.length() > 0) ? Integer.parseInt(tmpString) : null;
        } catch (JSONException e) {}
        return output;
    }
    /**
     * Unlike getValidInt, relies on JSONObject.getLong's own coercion, so a numeric string such as
     * "42" is accepted too; a missing key gives null.
     */
    public static Long getValidLong (JSONObject json, String name) {
        Long output = null;
        try {
            output = json.getLong(name);
        } catch (JSONException e) {}
        return output;
    }

    /**
     * Builds a User from the nested "user" object, while the session token comes from the outer
     * object; if "user" is absent the JSONException is caught and null is returned. A new random
     * UUID is passed as the second constructor argument on every call, so repeated calls for the
     * same account differ there.
     */
    static User createUserFromJSONObject (JSONObject json, Long serverTimeDeltaSeconds) {
        User output = null;
        try {
            JSONObject userJSONObject = json.getJSONObject("user");
            // Service level "basic" maps to the Basic ordinal and any other text to Plus; the four
            // flag fields become true when their integer is 1 or more, and underscore-prefixed
            // keys carry per-field edit times in seconds.
            output = new User(null,
                    //User:
                    UUID.randomUUID().toString(),
                    getValidString(userJSONObject, "firstname"),
                    getValidString(userJSONObject, "lastname"),
                    getValidString(userJSONObject, "emailaddress"),
                    getValidString(userJSONObject, "username"),
                    getValidString(userJSONObject, "password"),
                    //Service:
                    getValidString(json, "token"),
                    getValidString(userJSONObject, "servicelevel").equals("basic") ? (User.EUserServiceLevel.EUserServiceLevelBasic.ordinal()) : (User.EUserServiceLevel.EUserServiceLevelPlus.ordinal()),
                    null,
                    null,
                    getValidInt(userJSONObject, "maxlogbook"),
                    getValidInt(userJSONObject, "maxreflists"),
                    getValidInt(userJSONObject, "maxareas"),
                    getValidInt(userJSONObject, "maxprojects"),
                    getValidInt(userJSONObject, "intrialperiod") >= 1,
                    getValidDateFromTimestampInSeconds(userJSONObject, "trialenddate", serverTimeDeltaSeconds),
                    getValidInt(userJSONObject, "issuspended") >= 1,
                    getValidDateFromTimestampInSeconds(userJSONObject, "graceenddate", serverTimeDeltaSeconds),
                    getValidInt(userJSONObject, "ingraceperiod") >= 1,
                    getValidInt(userJSONObject, "incompperiod") >= 1,
                    null,
                    getValidDateFromTimestampInSeconds(userJSONObject, "_firstname", serverTimeDeltaSeconds),
                    getValidDateFromTimestampInSeconds(userJSONObject, "_lastname", serverTimeDeltaSeconds),
                    getValidDateFromTimestampInSeconds(userJSONObject, "_emailaddress", serverTimeDeltaSeconds),
                    getValidDateFromTimestampInSeconds(userJSONObject, "_username", serverTimeDeltaSeconds),
                    getValidDateFromTimestampInSeconds(userJSONObject, "_password", serverTimeDeltaSeconds),
                    null,
                    null,
                    getValidDateFromTimestampInSeconds(userJSONObject, "createdon", serverTimeDeltaSeconds),
                    false);
        } catch (JSONException e) {}
        return output;
    }

    /**
     * The user supplies the owner id. The boolean after seqt is true only when seqt is present
     * and positive.
     */
    static Task createTaskFromJSONObject (JSONObject json, User user, Long serverOffsetInSeconds) {
        // Start and due dates arrive as yyyyMMdd calendar days, while each underscore-prefixed key
        // is a per-field edit time in seconds shifted by the offset. completed, cancelled and
        // deleted are true for any value of 1 or more, so a seconds timestamp also counts as set.
        return new Task(null,
                user.getUserId(),
                getValidString(json, "id"),
                getValidInt(json, "type"),
                getValidInt(json, "state"),
                getValidString(json, "parentid"),
                getValidInt(json, "energy"),
                getValidInt(json, "etime"),
                getValidString(json, "name"),
                getValidString(json, "note"),
                getValidDateWithFormatYYYYMMDD(json, "startdate", serverOffsetInSeconds),
                getValidDateWithFormatYYYYMMDD(json, "duedate", serverOffsetInSeconds),
                getValidString(json, "waitingfor"),
                getValidString(json, "recurring"),
                getValidTagString(json, "tags"),
                getValidInt(json, "ps"),
                getValidLong(json, "seq"),
                getValidLong(json, "seqp"),
                getValidLong(json, "seqt"),
                getValidLong(json, "seqt") != null && getValidLong(json, "seqt") > 0,
                getValidInt(json, "completed") >= 1,
                getValidInt(json, "cancelled") >= 1,
                getValidInt(json, "deleted") >= 1,
                null,
                null,
                getValidDateFromTimestampInSeconds(json, "_type", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_state", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_parentid", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_energy", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_etime", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_name", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_note", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_startdate", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_duedate", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_waitingfor", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_recurring", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_tags", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_ps", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_seq", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_seqp", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_seqt", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_seqt", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_completed", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_cancelled", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_deleted", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "updated", serverOffsetInSeconds),
                false);
    }

    /**
     * Builds a Tag identified by its "key"; the owner id comes from the user, and absent fields
     * become null through the getValid* readers.
     */
    static Tag createTagFromJSONObject (JSONObject json, User user, Long serverOffsetInSeconds) {
        return new Tag(null,
                getValidInt(json, "type"),
                getValidString(json, "key"),
                getValidString(json, "email"),
                user.getUserId(),
                getValidDateFromTimestampInSeconds(json, "_type", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_key", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_email", serverOffsetInSeconds),
                null,
                null,
                false);
    }

    /**
     * The value uses optString with a null fallback instead of getValidString, so an empty stored
     * value stays "" rather than becoming null, while a missing one is still null.
     */
    static Preference createPreferenceFromJSONObject (JSONObject json, Long serverOffsetInSeconds) {
        return new Preference(null,
                getValidString(json, "key"),
                json.optString("value", null),
                getValidDateFromTimestampInSeconds(json, "_key", serverOffsetInSeconds),
                getValidDateFromTimestampInSeconds(json, "_value", serverOffsetInSeconds),
                null,
                false);
    }



    /**
     * Receives the outcome of createEverythingFromJSONObject: onResults once with all parsed
     * objects, or onError once if parsing stops.
     */
    public interface CreateEverythingFromJSONObjectHandler {
        void onResults (User user, List<Task> tasks, Set<String> tasksIdsToDelete, List<Tag> tags, Set<String> tagIdsToDelete, List<Preference> preferences);
        void onError (Exception exception);
    }
    /**
     * Walks "results" once, routing each element by the first of "task", "tag" or "pref" it
     * contains; elements with none are skipped. Deleted tasks and tags contribute only their id
     * (task "id", tag "key") to sets, so a repeated deletion is recorded once, while live ones
     * become model objects. The handler runs synchronously on the calling thread.
     */
    static void createEverythingFromJSONObject (JSONObject json, User user, Long serverOffsetInSeconds, CreateEverythingFromJSONObjectHandler handler) {
        try {
            Vector<Task> tasks = new Vector<>();
            Vector<Tag> tags = new Vector<>();
            Vector<Preference> preferences = new Vector<>();
            Set<String> tasksIdsToDelete = new HashSet<>();
            Set<String> tagIdsToDelete = new HashSet<>();

            //Extract the array
            JSONArray resultsArray = json.getJSONArray("results");
            JSONObject resultElement = null;
            for (int i = 0; i < resultsArray.length(); i++) {
                resultElement = resultsArray.getJSONObject(i);
                if (resultElement.has("task")) {
                    JSONObject taskJSONObject = resultElement.getJSONObject("task");
                    // A deleted value of 1 or more, such as a deletion timestamp, marks the task
                    // deleted; "0" keeps it.
                    boolean isDeleted = Integer.parseInt(taskJSONObject.getString("deleted")) >= 1;
                    if (isDeleted) {
                        tasksIdsToDelete.add(taskJSONObject.getString("id"));
                    } else {
                        Task tmpTask = NirvanaWebService_JSON_To_Native.createTaskFromJSONObject(taskJSONObject, user, serverOffsetInSeconds);
                        if (tmpTask != null) {
                            tasks.add(tmpTask);
                        }
                    }
                }
                else if (resultElement.has("tag")) {
                    JSONObject tagJSONObject = resultElement.getJSONObject("tag");
                    boolean isDeleted = Integer.parseInt(tagJSONObject.getString("deleted")) >= 1;
                    if (isDeleted) {
                        tagIdsToDelete.add(tagJSONObject.getString("key"));
                    } else {
                        Tag tmpTag = NirvanaWebService_JSON_To_Native.createTagFromJSONObject(tagJSONObject, user, serverOffsetInSeconds);
                        if (tmpTag != null) {
                            tags.add(tmpTag);
                        }
                    }
                }
                else if (resultElement.has("pref")) {
                    // Preferences have no deletion path: every pref element becomes a Preference.
                    JSONObject prefJSONObject = resultElement.getJSONObject("pref");
                    Preference tmpPref = NirvanaWebService_JSON_To_Native.createPreferenceFromJSONObject(prefJSONObject, serverOffsetInSeconds);
                    if (tmpPref != null) {
                        preferences.add(tmpPref);
                    }
                }
            }
            handler.onResults(user, tasks, tasksIdsToDelete, tags, tagIdsToDelete, preferences);
        } catch (JSONException e) {
            e.printStackTrace();
            // Any JSONException, such as a missing "results" array or a task lacking "deleted",
            // abandons the whole batch: onResults is not called, only onError.
            handler.onError(e);
        }
    }
}
