/*
 * Wraps a JSONArray so that element access throws the unchecked AGJsonObjectException instead of
 * the checked JSONException, and turns an array of objects into a list of maps.
 */
package com.galvirex.json;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Wrapper over org.json's JSONArray, the array counterpart of AGJsonObject.
 */
public class AGJsonArray {
    private final JSONArray mJSONArray;

    public AGJsonArray(JSONArray jsonArray) {
        mJSONArray = jsonArray;
    }

    public static AGJsonArray asArray(Object object) {
        if (object instanceof JSONArray) {
            return new AGJsonArray((JSONArray) object);
        }
        // Anything else, including null, gives null.
        return object instanceof AGJsonArray ? (AGJsonArray) object : null;
    }

    public int length() {
        return mJSONArray.length();
    }

    public Object get(int index) {
        try {
            return mJSONArray.get(index);
        } catch (JSONException e) {
            // JSONArray.get fails on an index outside 0..length-1.
            throw new AGJsonObjectException(e);
        }
    }

    /**
     * @throws AGJsonObjectException when the element is not an object
     */
    public AGJsonObject getObject(int index) {
        try {
            return new AGJsonObject(mJSONArray.getJSONObject(index));
        } catch (JSONException e) {
            throw new AGJsonObjectException(e);
        }
    }

    /**
     * Every element must be an object; the first one that is not throws, so no partial list is
     * returned. An empty array gives an empty list.
     */
    public List<Map> toListOfMaps() {
        List<Map> list = new ArrayList<Map>();
        for (int i = 0; i < length(); i++) {
            list.add(getObject(i).toMap());
        }
        return list;
    }

    public JSONArray getJSONArray() {
        return mJSONArray;
    }
}
