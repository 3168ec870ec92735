package com.dorvilix.cnkengine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.dorvilix.miner.EngineStringConverter;

/**
 * Stand-in for the native data engine's base object (peer of com.dorvilix.cnkjava.CNKObj):
 * name, messages with severities, the converter and a store for settings that the peer only
 * keeps. Subclasses handle their own properties first.
 */
class EngineObject {

    long m_tag;
    Object m_proxy;
    String[] m_classNames;

    private String m_name = "";
    private final List<String> m_messages = new ArrayList<String>();
    private final List<String> m_severities = new ArrayList<String>();
    private final Map<String, Integer> m_levelCounts = new HashMap<String, Integer>();
    private int m_numMessagesAdded = 0;
    private int m_maxMessages = 1000;
    private int m_maxErrors = 1000;
    private int m_maxMessageLength = 4096;
    private final Map<String, Object> m_store = new HashMap<String, Object>();

    /** Handles a property get; UNKNOWN_PROPERTY is never returned: unset settings give null. */
    Object get(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("name"))
            return m_name;
        if (prop.equals("error")) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < m_messages.size(); i++)
                if (m_severities.get(i).equals("error")) {
                    if (sb.length() > 0)
                        sb.append("; ");
                    sb.append(m_messages.get(i));
                }
            return sb.toString();
        }
        if (prop.equals("has.error"))
            return Boolean.valueOf(hasError());
        if (prop.equals("num.messages"))
            return Integer.valueOf(m_messages.size());
        if (prop.equals("num.messages.added"))
            return Integer.valueOf(m_numMessagesAdded);
        if (prop.equals("message"))
            return m_messages.get(intArg(a1));
        if (prop.equals("severity"))
            return m_severities.get(intArg(a1));
        if (prop.equals("num.messages.at.level")) {
            Integer n = m_levelCounts.get(String.valueOf(a1));
            return Integer.valueOf(n == null ? 0 : n.intValue());
        }
        if (prop.equals("max.messages"))
            return Integer.valueOf(m_maxMessages);
        if (prop.equals("max.errors"))
            return Integer.valueOf(m_maxErrors);
        if (prop.equals("max.message.length"))
            return Integer.valueOf(m_maxMessageLength);
        return m_store.get(key(prop, a1, a2, a3, false));
    }

    /** Handles a property set; settings that the object does not act on are kept. */
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("name"))
            m_name = a1 == null ? "" : a1.toString();
        else if (prop.equals("error") || prop.equals("warning") || prop.equals("information")
                 || prop.equals("verbose") || prop.equals("debug"))
            addMessage(prop, String.valueOf(a1));
        else if (prop.equals("max.messages"))
            m_maxMessages = Math.max(1, intArg(a1));
        else if (prop.equals("max.errors"))
            m_maxErrors = Math.max(1, intArg(a1));
        else if (prop.equals("max.message.length"))
            m_maxMessageLength = Math.max(1, intArg(a1));
        else if (prop.equals("clear.messages")) {
            m_messages.clear();
            m_severities.clear();
            m_levelCounts.clear();
        }
        else if (prop.equals("init"))
            init();
        else
            m_store.put(key(prop, a1, a2, a3, true), lastArg(a1, a2, a3));
        return null;
    }

    /** Initializes the object (set "init"). */
    void init() {
    }

    /** Called when the object is destroyed. */
    void destroy() {
    }

    void addMessage(String severity, String msg) {
        if (msg.length() > m_maxMessageLength)
            msg = msg.substring(0, m_maxMessageLength);
        Integer n = m_levelCounts.get(severity);
        m_levelCounts.put(severity, Integer.valueOf(n == null ? 1 : n.intValue() + 1));
        m_numMessagesAdded++;
        if (m_messages.size() < m_maxMessages) {
            m_messages.add(msg);
            m_severities.add(severity);
        }
    }

    void addError(String msg) {
        addMessage("error", msg);
    }

    boolean hasError() {
        Integer n = m_levelCounts.get("error");
        return n != null && n.intValue() > 0;
    }

    /** A kept setting, or null. */
    Object stored(String prop) {
        return m_store.get(prop);
    }

    String storedString(String prop, String dflt) {
        Object val = m_store.get(prop);
        return val == null ? dflt : val.toString();
    }

    long storedLong(String prop, long dflt) {
        Object val = m_store.get(prop);
        if (val instanceof Number)
            return ((Number) val).longValue();
        if (val instanceof Boolean)
            return ((Boolean) val).booleanValue() ? 1 : 0;
        if (val instanceof String) {
            try {
                return Long.parseLong((String) val);
            } catch (NumberFormatException ex) {
            }
        }
        return dflt;
    }

    double storedDouble(String prop, double dflt) {
        Object val = m_store.get(prop);
        return val instanceof Number ? ((Number) val).doubleValue() : dflt;
    }

    boolean storedBoolean(String prop, boolean dflt) {
        Object val = m_store.get(prop);
        if (val instanceof Boolean)
            return ((Boolean) val).booleanValue();
        if (val instanceof Number)
            return ((Number) val).intValue() != 0;
        if (val instanceof String)
            return val.equals("true");
        return dflt;
    }

    /** The object's converter, else the global one. */
    EngineStringConverter converter() {
        Object conv = m_store.get("converter");
        if (conv == null)
            conv = Engine.g_globals.get("converter");
        return conv instanceof EngineStringConverter ? (EngineStringConverter) conv : null;
    }

    /** Indexed settings are kept under "prop|index…"; the last argument is the value. */
    private static String key(String prop, Object a1, Object a2, Object a3, boolean isSet) {
        Object[] args = {a1, a2, a3};
        int n = 0;
        while (n < 3 && args[n] != null)
            n++;
        int indices = isSet ? n - 1 : n;
        StringBuilder sb = new StringBuilder(prop);
        for (int i = 0; i < indices; i++)
            sb.append('|').append(args[i]);
        return sb.toString();
    }

    private static Object lastArg(Object a1, Object a2, Object a3) {
        return a3 != null ? a3 : a2 != null ? a2 : a1;
    }

    static int intArg(Object obj) {
        if (obj instanceof Number)
            return ((Number) obj).intValue();
        if (obj instanceof String) {
            try {
                return Integer.parseInt((String) obj);
            } catch (NumberFormatException ex) {
            }
        }
        if (obj instanceof Boolean)
            return ((Boolean) obj).booleanValue() ? 1 : 0;
        return 0;
    }

    static long longArg(Object obj) {
        if (obj instanceof Number)
            return ((Number) obj).longValue();
        return intArg(obj);
    }

    static boolean boolArg(Object obj) {
        if (obj instanceof Boolean)
            return ((Boolean) obj).booleanValue();
        if (obj instanceof Number)
            return ((Number) obj).doubleValue() != 0;
        return "true".equals(obj);
    }

    static double doubleArg(Object obj) {
        if (obj instanceof Number)
            return ((Number) obj).doubleValue();
        return Double.NaN;
    }
}
