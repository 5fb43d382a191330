// Stand-in for the Firebase Realtime Database's DataSnapshot: one node of the local JSON
// document. getValue() gives it as the real one does: object -> HashMap<String, Object>,
// array -> ArrayList, string -> String, integral number -> Long, other number -> Double,
// boolean -> Boolean, missing or null -> null; getValue(Class) maps it with Gson.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DataSnapshot {

    private final JsonElement node;

    DataSnapshot(JsonElement node) {
        this.node = node;
    }

    public Object getValue() {
        return toValue(node);
    }

    public <T> T getValue(Class<T> valueType) {
        if (node == null || node.isJsonNull()) {
            return null;
        }
        // Gson fills fields directly, private ones too, and ignores getters and setters, while
        // Firebase maps through public fields and bean properties, needs a no-argument constructor
        // and throws DatabaseException when these are missing.
        return new Gson().fromJson(node, valueType);
    }

    /**
     * The node at a "/"-separated path, or null when a step is missing or not an object.
     */
    static JsonElement walk(JsonElement root, String path) {
        JsonElement node = root;
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            if (node == null || !node.isJsonObject()) {
                return null;
            }
            node = node.getAsJsonObject().get(key);
        }
        return node;
    }

    private static Object toValue(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                map.put(entry.getKey(), toValue(entry.getValue()));
            }
            return map;
        }
        if (element.isJsonArray()) {
            ArrayList<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) {
                list.add(toValue(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                // 3, 3.0 and 3e2 are integral; 3.5 and values beyond long range are not.
                return number.stripTrailingZeros().longValueExact();
            } catch (ArithmeticException notIntegral) {
                return number.doubleValue();
            }
        }
        return primitive.getAsString();
    }
}
