package cn.m4399.operate;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a server answer: each expected int value and each required key must be there.
 */
public class JsonChecker {
    private final List<String> intKeys = new ArrayList<>();
    private final List<Integer> intValues = new ArrayList<>();
    private final List<String> requiredKeys = new ArrayList<>();

    public JsonChecker expect(int value, String key) {
        intKeys.add(key);
        intValues.add(value);
        return this;
    }

    public JsonChecker equal(int value, String key) {
        return expect(value, key);
    }

    public JsonChecker require(String key) {
        requiredKeys.add(key);
        return this;
    }

    public JsonChecker has(String key) {
        return require(key);
    }

    /**
     * The key that holds the payload; the answer must have it, and HttpClient hands its object to
     * the parser.
     */
    public JsonChecker resultKey(String key) {
        return require(key);
    }

    public boolean check(JSONObject json) {
        if (json == null) {
            return false;
        }
        for (int i = 0; i < intKeys.size(); i++) {
            String key = intKeys.get(i);
            if (!json.has(key) || json.optInt(key, intValues.get(i) + 1) != intValues.get(i)) {
                return false;
            }
        }
        for (String key : requiredKeys) {
            if (!json.has(key) || json.isNull(key)) {
                return false;
            }
        }
        return true;
    }
}
