/*
 * Wraps the reply of a WeiXin API call as an error code, an error message and a key/value map,
 * built from a JSON object, a JSON string, explicit values, or explicit values plus XML elements.
 * The two JSON constructors go through init, which also calls WeiXinAccessToken.expire for the
 * configuration name when the code is 40001 or 42001. The typed getters read m_data at the top
 * level or one nested Map down, and fall back to the caller's default or an empty string when a
 * key is absent or cannot be parsed.
 */
package com.lornelor.wx.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lornelor.util.XMLProperties;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class WeiXinResult {

    /**
     * Stays 0 when the JSON has no errcode or when no JSON object was supplied.
     */
    private int m_errCode;
    private String m_errMsg;
    /**
     * On the JSON paths this is the JSONObject itself; otherwise it is a HashMap holding errcode,
     * errmsg and any XML elements. It remains null when a JSON constructor receives null, or a
     * string that does not parse to an object.
     */
    private Map<String, Object> m_data;

    /**
     * 构造函数
     *
     * @param json JSONObject 包含 errcode
     */
    public WeiXinResult(String confName, JSONObject json) {
        if (json != null) {
            init(confName, json);
        }
    }

    public WeiXinResult(String confName, Object obj) {
        if (obj != null) {
            if (obj instanceof JSONObject) {
                init(confName, (JSONObject) obj);
            } else if (obj instanceof String) {
                // A string is parsed first; if it yields something other than an object, such as
                // an array, no field is set.
                obj = JSON.parse((String) obj);
                if (obj instanceof JSONObject) {
                    init(confName, (JSONObject) obj);
                }
            }
        }
    }

    public WeiXinResult(int errCode, String errMsg) {
        Map<String, Object> keyVal = new HashMap<>(2);
        this.m_errCode = errCode;
        this.m_errMsg = errMsg;
        keyVal.put("errcode", errCode);
        keyVal.put("errmsg", errMsg);
        this.m_data = keyVal;
    }

    public WeiXinResult(int errCode, String errMsg, XMLProperties xml) {
        NodeList nodes = xml.getElements(null, false);
        // Sized for the two fixed entries plus one entry per element.
        Map<String, Object> keyVal = new HashMap<>(2 + nodes.getLength());
        this.m_errCode = errCode;
        this.m_errMsg = errMsg;
        keyVal.put("errcode", errCode);
        keyVal.put("errmsg", errMsg);
        // Elements are put after errcode and errmsg, so an element with either name replaces the
        // given value with its text.
        for (int n = 0, size = nodes.getLength(); n < size; n++) {
            Node node = nodes.item(n);
            keyVal.put(node.getNodeName(), node.getTextContent());
        }
        this.m_data = keyVal;
    }

    private void init(String confName, JSONObject json) {
        // A missing errcode counts as 0, meaning success, while errmsg may come back null.
        this.m_errCode = json.containsKey("errcode") ? json.getIntValue("errcode") : 0;
        this.m_errMsg = json.getString("errmsg");
        // Both codes lead to WeiXinAccessToken.expire for this configuration name; any other code
        // leaves it alone.
        switch (this.m_errCode) {
            case 40001:
                WeiXinAccessToken.expire(confName);
                break;
            case 42001:
                WeiXinAccessToken.expire(confName);
                break;
        }
        this.m_data = json;
    }

    public int getErrCode() {
        return this.m_errCode;
    }

    public String getErrMsg() {
        return this.m_errMsg;
    }

    public Map<String, Object> getData() {
        return this.m_data;
    }

    public String getString(String name) {
        Object val = this.m_data.get(name);
        return val != null ? val.toString() : "";
    }

    public String getString(String section, String name) {
        Object sec = this.m_data.get(section);
        if (sec instanceof Map) {
            Object val = ((Map<String, Object>) sec).get(name);
            return val != null ? val.toString() : "";
        }
        return "";
    }

    public int getInt(String name, int def) {
        Object val = this.m_data.get(name);
        if (val instanceof Number) {
            return ((Number) val).intValue();
        }
        // A missing value makes toString throw and a non-numeric one makes parseInt throw, and the
        // catch turns both into def; for example "12" gives 12 and "abc" gives def.
        try {
            return Integer.parseInt(val.toString());
        } catch (Exception ignored) {
            return def;
        }
    }

    public int getInt(String section, String name, int def) {
        Object sec = this.m_data.get(section);
        // Only a nested Map is searched (a fastjson JSONObject is one); a missing or non-Map
        // section yields def.
        if (sec instanceof Map) {
            Object val = ((Map<String, Object>) sec).get(name);
            if (val instanceof Number) {
                return ((Number) val).intValue();
            }
            try {
                return Integer.parseInt(val.toString());
            } catch (Exception ignored) {
                return def;
            }
        }
        return def;
    }

    public boolean getBoolean(String name, boolean def) {
        Object val = this.m_data.get(name);
        if (val instanceof Boolean) {
            return (Boolean) val;
        }
        try {
            // parseBoolean returns true only for "true" in any letter case, so "yes" gives false
            // rather than def; def comes back only when the value is missing.
            return Boolean.parseBoolean(val.toString());
        } catch (Exception ignored) {
            return def;
        }
    }

    public boolean getBoolean(String section, String name, boolean def) {
        Object sec = this.m_data.get(section);
        if (sec instanceof Map) {
            Object val = ((Map<String, Object>) sec).get(name);
            if (val instanceof Boolean) {
                return (Boolean) val;
            }
            try {
                return Boolean.parseBoolean(val.toString());
            } catch (Exception ignored) {
                return def;
            }
        }
        return def;
    }

    public String toString() {
        return this.m_data != null ? this.m_data.toString() : "";
    }
}
