package com.telnotia.byteChat.utils;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Returns copies whose keys are in ascending order at every nesting level; array element order is
 * never changed.
 */
public class JsonSorter {

    // Recursive function to sort all `JSONObject` entries by key
    public static String sortJsonByKeysRecursively(String jsonString)
    {
        try
        {
            JSONObject jsonObject = new JSONObject(jsonString);
            // The ordered output text relies on JSONObject keeping the insertion order of the
            // TreeMap it is built from.
            return sortJsonObject(jsonObject).toString();
        }
        catch (JSONException err)
        {
            err.printStackTrace();
            // Unparseable input yields "{}", so callers cannot tell invalid text from an empty
            // object.
            return "{}";
        }
    }

    public static JSONObject sortJsonByKeysRecursively(JSONObject jsonObject)
    {
        try
        {
            return sortJsonObject(jsonObject);
        }
        catch (JSONException err)
        {
            err.printStackTrace();
            // On failure an empty object is returned instead of the input.
            return new JSONObject();
        }
    }

    public static JSONArray sortJsonByKeysRecursively(JSONArray jsonArray)
    {
        try
        {
            return sortJsonArray(jsonArray);
        }
        catch (JSONException err)
        {
            err.printStackTrace();
            return new JSONArray();
        }
    }

    private static JSONObject sortJsonObject(JSONObject jsonObject) throws JSONException
    {
        // Create a TreeMap to sort the keys alphabetically
        Map<String, Object> sortedMap = new TreeMap<>();

        // Iterate through each key in the JSONObject
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext())
        {
            String key = keys.next();  // Get the current key
            Object value = jsonObject.get(key);  // Get the corresponding value

            // If value is another JSONObject, recursively sort it
            if (value instanceof JSONObject)
            {
                sortedMap.put(key, sortJsonObject((JSONObject) value));
            }
            else if (value instanceof JSONArray)
            {
                // If value is a JSONArray, recursively sort each object in the array
                sortedMap.put(key, sortJsonArray((JSONArray) value));
            }
            else
            {
                // Otherwise, it's a primitive value, so just put it into the sorted map
                sortedMap.put(key, value);
            }
        }

        // Return a JSONObject constructed from the sorted map
        return new JSONObject(sortedMap);
    }

    // Helper function to sort a JSONArray by recursively sorting its JSONObject entries
    private static JSONArray sortJsonArray(JSONArray jsonArray) throws JSONException
    {
        // Elements are appended in their original positions; only objects inside are re-keyed.
        JSONArray sortedArray = new JSONArray();

        // Iterate through each object in the JSONArray
        for (int i = 0; i < jsonArray.length(); i++)
        {
            // JSONObject.NULL and other scalars fall through to the as-is branch.
            Object arrayValue = jsonArray.get(i);

            // If it's a JSONObject, recursively sort it
            if (arrayValue instanceof JSONObject)
            {
                sortedArray.put(sortJsonObject((JSONObject) arrayValue));
            }
            else if (arrayValue instanceof JSONArray)
            {
                // If it's another JSONArray, recursively sort it as well
                sortedArray.put(sortJsonArray((JSONArray) arrayValue));
            }
            else
            {
                // If it's a primitive value, just add it as-is
                sortedArray.put(arrayValue);
            }
        }

        // Return the sorted JSONArray
        return sortedArray;
    }


}
