/*
 * Wraps an org.json JSONObject and reads values by key with type coercion and defaults, where a
 * key containing a dot can reach into nested objects. Every getter goes through get, which picks
 * between a direct lookup and a path lookup split at the first dot, so "parameters.pushAnimation"
 * reads the "pushAnimation" key inside the "parameters" object. A missing key comes back from the
 * lookup as null, while an explicit JSON null comes back as JSONObject.NULL, which the numeric
 * getters treat as absent and answer with their default. Writes go straight into the wrapped
 * JSONObject, and toMap turns it into plain Java maps.
 */
package com.galvirex.json;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AGJsonObject {
    private JSONObject mJSONObject;

    /**
     * Parse failures are rethrown as AGJsonObjectException instead of the checked JSONException.
     */
    public AGJsonObject(String json) {
        try {
            mJSONObject = new JSONObject(json);
        } catch (JSONException e) {
            throw new AGJsonObjectException(e);
        }
    }

    public AGJsonObject() {
        mJSONObject = new JSONObject();
    }

    /**
     * Keeps the given object itself, so later put calls also change the caller's JSONObject.
     */
    public AGJsonObject(JSONObject jsonObject) {
        mJSONObject = jsonObject;
    }

    public BigInteger getBigInteger(String property) {
        return getBigInteger(property, null);
    }

    /**
     * Values that are neither strings nor numbers, such as booleans or JSON null, leave the
     * default in place.
     */
    public BigInteger getBigInteger(String property, BigInteger defaultValue) {
        BigInteger result = defaultValue;
        Object simpleProperty = get(property);

        if(simpleProperty != null) {
            if(simpleProperty instanceof String) {
                // A numeric string is parsed; a non-numeric one throws NumberFormatException.
                // Numbers go through their decimal text, so 3.9 becomes 3 and values beyond long
                // range are kept.
                result = new BigInteger((String)simpleProperty);
            } else if(simpleProperty instanceof Number) {
                result = new BigDecimal(simpleProperty.toString()).toBigInteger();
            }
        }

        return result;
    }

    public Integer getInteger(String property) {
        return getInteger(property, null);
    }

    /**
     * A string must hold an integer, so "42" gives 42 and "4.2" throws NumberFormatException; a
     * number is cut to int, so 3.9 becomes 3 and a long outside int range wraps.
     */
    public Integer getInteger(String property, Integer defaultValue) {
        Integer result = defaultValue;
        Object simpleProperty = get(property);

        if(simpleProperty != null) {
            if(simpleProperty instanceof String) {
                result = new Integer((String)simpleProperty);
            } else if(simpleProperty instanceof Number) {
                result = ((Number) simpleProperty).intValue();
            }
        }

        return result;
    }

    public Double getDouble(String property) {
        return getDouble(property, null);
    }

    /**
     * A numeric string such as "2.5" is parsed and a non-numeric one throws NumberFormatException;
     * any other non-number type keeps the default.
     */
    public Double getDouble(String property, Double defaultValue) {
        Double result = defaultValue;
        Object simpleProperty = get(property);

        if(simpleProperty != null) {
            if(simpleProperty instanceof String) {
                result = new Double((String)simpleProperty);
            } else if(simpleProperty instanceof Number) {
                result = ((Number) simpleProperty).doubleValue();
            }
        }

        return result;
    }

    /**
     * Returns null for a missing key; a present value that is not a Boolean, such as the string
     * "true" or JSON null, throws ClassCastException.
     */
    public Boolean getBoolean(String property) {
        return (Boolean)get(property);
    }

    /**
     * The default covers both a missing key and an explicit JSON null; any other value must be a
     * Boolean or the cast fails.
     */
    public Boolean getBoolean(String property, Boolean booleanDefault) {
        return isNull(property) ? booleanDefault : (Boolean)get(property);
    }

    /**
     * Null when the value is absent or not an object; a nested JSONObject gets a new wrapper
     * around that same object.
     */
    public AGJsonObject getObject(String property) {
        return AGJsonObject.asAGJsonObject(get(property));
    }

    /**
     * Returns an existing wrapper unchanged, wraps a raw JSONObject, and gives null for anything
     * else, including null.
     */
    public static AGJsonObject asAGJsonObject(Object object) {
        AGJsonObject result = null;

        if(object != null && object instanceof JSONObject) {
            result = AGJsonObject.asAGJsonObject((JSONObject)object);
        } else if(object != null && object instanceof AGJsonObject) {
            result = (AGJsonObject)object;
        }

        return result;
    }

    public static AGJsonObject asAGJsonObject(JSONObject object) {
        AGJsonObject result = null;

        if(object != null) {
            result = new AGJsonObject(object);
        }

        return result;
    }

    public AGJsonArray getArray(String property) {
        return AGJsonArray.asArray(get(property));
    }

    public String getString(String property) {
        return getString(property, null);
    }

    /**
     * Any present value is turned into text with toString, so numbers and nested objects become
     * strings; only a null lookup result, as for a missing key, yields the default.
     */
    public String getString(String property, String stringDefault) {
        Object result = get(property);
        return result != null ? result.toString() : stringDefault;
    }

    /**
     * Splits at the first dot only: "a.b.c" looks up "a", then "b.c" inside it, which in turn
     * recurses. A non-object left side gives null.
     */
    private Object getPathProperty(String property) {
        String leftPart = property.substring(0, property.indexOf('.'));
        String rightPart = property.substring(property.indexOf('.') + 1);
        Object leftSideObject = getSimpleProperty(leftPart);
        Object result = null;
        if (leftSideObject instanceof AGJsonObject) {
            result = ((AGJsonObject)leftSideObject).get(rightPart);
        } else if (leftSideObject instanceof JSONObject) {
            result = new AGJsonObject((JSONObject)leftSideObject).get(rightPart);
        }
        return result;
    }

    private boolean isNullPathProperty(String property) {
        // Starts as true, so a missing or null left key, or a left value that is not an object,
        // reports the whole path as null. For example, with {"parameters":{"hidesTabBar":false}}
        // the path "parameters.hidesTabBar" finds an object on the left and asks it about
        // "hidesTabBar", which gives false.
        boolean result = true;
        String leftPart = property.substring(0, property.indexOf('.'));
        String rightPart = property.substring(property.indexOf('.') + 1);

        if (!mJSONObject.isNull(leftPart)) {
            Object leftSideObject = getSimpleProperty(leftPart);

            if (leftSideObject instanceof AGJsonObject) {
                result = ((AGJsonObject)leftSideObject).isNull(rightPart);
            } else if (leftSideObject instanceof JSONObject) {
                result = new AGJsonObject((JSONObject)leftSideObject).isNull(rightPart);
            } else if(leftSideObject == null){
                result = false;
            }
        }

        return result;
    }

    /**
     * Get a property from AGJsonObject.
     *
     * If given property is a path like "displayOptions.showBackButton" this
     * does arbitrarily deep lookup to the AGJsonObject structure. Otherwise
     * this does the getting with given property as a path name for a single
     * property.
     *
     * @param property
     * @return Property value or null if path lookup fails
     */
    private Object get(String property) {
        return isCompoundProperty(property) ?
                getPathProperty(property) :
                getSimpleProperty(property);
    }

    public boolean isNull(String property) {
        return isCompoundProperty(property) ? isNullPathProperty(property) : mJSONObject.isNull(property);
    }

    private boolean isCompoundProperty(String property) {
        // A key that exists as written is read directly even if it contains a dot, so {"a.b":1}
        // answers "a.b" with 1; only an absent dotted key is treated as a path.
        return mJSONObject.has(property) ? false : property.contains(".");
    }

    private Object getSimpleProperty(String property) {
        Object result = null;

        try {
            // JSONObject.get throws for a missing key; that exception is swallowed so absence
            // reads as null.
            result = this.mJSONObject.get(property);
        } catch (JSONException e) {
        }

        return result;
    }

    public void put(String property, Object value) {
        try {
            // Wrappers are unwrapped so the stored tree holds only org.json values; a
            // JSONException from put is rethrown as AGJsonObjectException.
            if(value instanceof AGJsonObject) {
                mJSONObject.put(property, ((AGJsonObject)value).mJSONObject);
            } else if(value instanceof AGJsonArray) {
                mJSONObject.put(property, ((AGJsonArray)value).getJSONArray());
            } else {
                mJSONObject.put(property, value);
            }
        } catch(JSONException jsonException) {
            throw new AGJsonObjectException(jsonException);
        }
    }

    /**
     * Returns the live inner object, not a copy.
     */
    public JSONObject getJSONObject() {
        return this.mJSONObject;
    }

    public String toString() {
        return this.mJSONObject.toString();
    }

    public Map toMap() {
        Map<String,Object> myMap = new HashMap<String,Object>();
        Iterator<String> i = this.mJSONObject.keys();
        String property;

        while(i.hasNext()) {
            property = i.next();
            Object value;
            try {
                value = this.mJSONObject.get(property);
            } catch (JSONException exception) {
                throw new AGJsonObjectException(exception);
            }

            // Nested objects become nested maps, arrays are stored as they are, and JSON null
            // becomes a Java null so callers can test the value with == null.
            if (value instanceof AGJsonObject) {
                value = ( (AGJsonObject) value ).toMap();
            } else if (value instanceof JSONObject) {
                value = new AGJsonObject((JSONObject) value).toMap();
            } else if ( value.equals(JSONObject.NULL) ) {
                value = null;
            }

            myMap.put(property, value);
        }
        return myMap;
    }
}
