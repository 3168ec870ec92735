package com.dorvilix.cnkjava;

import java.io.File;
import java.util.Hashtable;

/**
 * An abstract base class for Java proxies of native CNK objects.<p>
 * Each proxy holds a tag that references a native object, which is
 * reached through JNI (the cnkjava library) by reading and writing
 * named properties.<p>
 *
 */

public abstract class CNKObj {
    /**
     * DEBUG_MESSAGE_SEVERITY  ("debug").
     */
    public static final int DEBUG_MESSAGE_SEVERITY       = 0;

    /**
     * VERBOSE_MESSAGE_SEVERITY  ("verbose").
     */
    public static final int VERBOSE_MESSAGE_SEVERITY     = 1;

    /**
     * INFORMATION_MESSAGE_SEVERITY ("information").
     */
    public static final int INFORMATION_MESSAGE_SEVERITY = 2;

    /**
     * WARNING_MESSAGE_SEVERITY ("warning").
     */
    public static final int WARNING_MESSAGE_SEVERITY     = 3;

    /**
     * ERROR_MESSAGE_SEVERITY   ("error").
     */
    public static final int ERROR_MESSAGE_SEVERITY       = 4;

    /**
     * Constructor; creates the peer object.
     */
    protected CNKObj() {
        createPeerObject();
    }

    /**
     * Wraps an existing native object.
     *
     * @param tag Tag that references the native object.
     */
    CNKObj(long tag) {
        m_tag = tag;
    }

    /**
     * Creates the native object behind this proxy.
     */
    abstract public void createPeerObject();

    // ----------------------------------------------------
    // generic property descriptor methods
    // ----------------------------------------------------

    // --------------
    // ints
    // --------------

    /**
     * Converts a value, passed as a string, number or boolean, to an int.
     *
     * @param obj Object value to be interpreted as an integer value.
     * @return Integer value, or 0 if it cannot be converted.
     */
    public static int getINT32(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof Number) {
            // Doubles and longs are narrowed by intValue, for example 3.9 gives 3.
            return ((Number)obj).intValue();
        }
        if (obj instanceof String) {
            try {
                // A string that parseInt rejects, such as "3.5" or "", gives 0, the same as a
                // genuine zero.
                return Integer.parseInt((String) obj);
            }
            catch(Exception ex) {
                return 0;
            }
        }
        if (obj instanceof Boolean) {
            return ((Boolean)obj).booleanValue() == true ? 1:0 ;
        }
        return 0;
    }

    /**
     * Wraps an int value as an Object for use as a property value.
     *
     * @param val The int value.
     * @return Integer object holding the value.
     */
    public static Object setINT32(int val) {
        return new Integer(val);
    }

    // ----------
    // long
    // ----------
    /**
     * Converts a value, passed as a string, number or boolean, to a long.
     *
     * @param obj Object value to be interpreted as a long value.
     * @return Long value, or 0 if it cannot be converted.
     */
    public static long getINT64(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof Number) {
            return ((Number)obj).longValue();
        }
        if (obj instanceof String) {
            try {
                return Long.parseLong((String) obj);
            }
            catch(Exception ex) {
                return 0;
            }
        }
        if (obj instanceof Boolean) {
            return ((Boolean)obj).booleanValue() == true ? 1:0 ;
        }
        return 0;

    }

    /**
     * Wraps a long value as an Object for use as a property value.
     *
     * @param val The long value.
     * @return Long object holding the value.
     */
    public static Object setINT64(long val) {
        return new Long(val);
    }


    // ----------
    // doubles
    // ----------
    /**
     * Converts a value, passed as a string, number or boolean, to a double.
     *
     * @param obj Object value to be interpreted as a double value.
     * @return Double value, or 0 if it cannot be converted.
     */
    public static double getDouble(Object obj) {
        if (obj == null) {
            return 0;
        }
        if (obj instanceof Number) {
            return ((Number)obj).doubleValue();
        }
        if (obj instanceof String) {
            try {
                return Double.parseDouble((String) obj);
            }
            catch(Exception ex) {
                return 0;
            }
        }
        if (obj instanceof Boolean) {
            return ((Boolean)obj).booleanValue() == true ? 1:0 ;
        }
        return 0;
    }


    /**
     * Wraps a double value as an Object for use as a property value.
     *
     * @param val The double value.
     * @return Double object holding the value.
     */
    public static Object setDouble(double val) {
        return new Double(val);
    }


    // ----------
    // booleans
    // ----------

    /**
     * Converts a value, passed as a boolean, number or string, to a boolean.
     *
     * @param obj Object value to be interpreted as a boolean value.
     * @return Boolean value, or false if it cannot be converted.
     */
    public static boolean getBoolean(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Boolean) {
            return ((Boolean)obj).booleanValue();
        }
        if (obj instanceof Number) {
            // Any nonzero number is true, including NaN, since NaN == 0 is false.
            return ((Number)obj).doubleValue() == 0 ? false : true;
        }
        if (obj instanceof String) {
             // Only the exact lowercase "true" counts; "TRUE" or "1" give false.
             return ((String)obj).equals("true");
        }
        return false;
    }


    /**
     * Wraps a boolean value as an Object for use as a property value.
     *
     * @param val The boolean value.
     * @return Boolean object holding the value.
     */
    public static Object setBoolean(boolean val) {
        return new Boolean(val);
    }

    // ----------
    // strings
    // ----------
    /**
     * Converts an object value to a string.
     *
     * @param obj Object value.
     * @return The object's string form, or null for null.
     */
    public static String getString(Object obj) {
        return  obj != null ? obj.toString() : null;
    }

    /**
     * Returns a string as an Object for use as a property value.
     *
     * @param val String value.
     * @return The same string.
     */
    public static Object setString(String val) {
        return val;
    }

    // ----------
    // CNKObj encoding
    // ----------
    /**
     * Returns the native tag of a CNKObj.
     *
     * @param obj Java proxy for a native object.
     * @return The tag, or -1 if obj is not a CNKObj.
     */
    public static long getCNKObj(Object obj) {
        // Any non-CNKObj, null included, gives -1, the same value used for an uncreated proxy.
        return obj != null && obj instanceof CNKObj ? ((CNKObj)obj).m_tag : -1;
    }


    /**
     * Wraps a native tag in a CNKBuf or CNKProc proxy.
     *
     * @param tag Tag of the native object.
     * @param firstClass Class name of the native object, "CNKBuf" or "CNKProc".
     * @return The proxy, or null if the tag is negative, the class is null or not supported.
     */
    public static Object setCNKObj(long tag, String firstClass) {
        CNKObj val = null;
        // A negative tag or a null class name returns null without logging; an unsupported class
        // name logs and returns null.
        if (tag >= 0 && firstClass != null) {
            try {
                if (firstClass.equals("CNKBuf")) {
                    val = new CNKBuf(tag);
                }
                else if (firstClass.equals("CNKProc")) {
                    val = new CNKProc(tag);
                }
                else {
                    throw new Exception("only CNKBuf and CNKProc supported");
                }
            }
            catch(Exception ex) {
                System.out.println("CNKObj.setCNKObj error while creating " + firstClass + ": " + ex);
                return null;
            }
        }
        return val;
    }

    // ----------------------------------------------------
    // generic native object methods
    // ----------------------------------------------------
    /**
     * Destroys the native object behind this proxy.
     */
    public void destroyCNKObj() {
        destroy_CNKObj(m_tag);
    }

    /**
     * Sets a named property of the native object.
     */
    public void setProp(String propName, Object args) {
        handleObjectProp(true, propName, args);
    }

    /**
     * Returns a generic object property.
     */
    public Object getObjectProp(String propName, Object args) {
        return handleObjectProp(false, propName, args);
    }

    /**
     * Returns a named property interpreted as an int.
     */
    public int getIntProp(String propName, Object args) {
        return getINT32(getObjectProp(propName, args));
    }

    /**
     * Returns a named property interpreted as a long.
     */
    public long getLongProp(String propName, Object args) {
        return getINT64(getObjectProp(propName, args));
    }

    /**
     * Returns a named property interpreted as a double.
     */
    public double getDoubleProp(String propName, Object args) {
        return getDouble(getObjectProp(propName, args));
    }

    /**
     * Returns a named property interpreted as a boolean.
     */
    public boolean getBooleanProp(String propName, Object args) {
        return getBoolean(getObjectProp(propName, args));
    }

    /**
     * Returns a named property interpreted as a string.
     */
    public String getStringProp(String propName, Object args) {
        return getString(getObjectProp(propName, args));
    }

    /**
     * Returns a named property if it is a CNKBuf, else null.
     */
    public CNKBuf getCNKBufProp(String propName, Object args) {
        Object val = getObjectProp(propName, args);
        return val instanceof CNKBuf ? (CNKBuf) val : null;
    }

    /**
     * Returns a named property if it is a CNKProc, else null.
     */
    public CNKProc getCNKProcProp(String propName, Object args) {
        Object val = getObjectProp(propName, args);
        return val instanceof CNKProc ? (CNKProc) val : null;
    }

    /**
     * Returns the object's name and status, or the class name with "[invalid]".
     */
	@Override
	public String toString() {
        String className = getClass().getName();
        // Only a tag that is non-negative and still valid natively is queried for name and status;
        // any other proxy prints as "[invalid]" without touching the native object.
        if (m_tag >= 0 && isValid() == true) {
            String name = getName();
            if (name == null || name.length() == 0) {
                // An unnamed object falls back to its native first class name, then to the Java
                // class name.
                name = get_first_class_from_tag(m_tag);
                if (name == null || name.length() == 0) {
                    name = className;
                }
            }
            String status = getStatus();
            return name + "[" + status + "]";
        }
        else {
            return className + "[invalid]";
        }
	}

    /**
     * Returns "error:" followed by the error text, or an empty string if there is no error.
     */
    public String getStatus() {
        // Empty string means no error, so a healthy object prints as "name[]".
        if (hasError() == false) {
            return "";
        }
        String err = getError();
        return "error:" + err;
    }

    /**
     * Initializes the native object.
     */
    public void init() {
        setProp("init", null);
    }


    /**
     * Checks that this proxy has a tag that is valid in the native environment.
     */
    public boolean isValid() {
        return m_tag >= 0 && is_tag_valid(m_tag);
    }


    /**
     * Sets the name of the native object.
     */
    public void setName(String val) {
        setProp("name", val);
    }

    /**
     * Returns the name of the native object.
     */
    public String getName() {
        String val = getStringProp("name", null);
        return val;
    }


    // -------------------------------------
    // error
    // -------------------------------------

    /**
     * Returns a String representation of an error for this Java proxy.
     */
    public String getError() {
        String val = getStringProp("error", null);
        return val;
    }


    /**
     * Sets an error String representation (e.g., based on an Exception).
     */
    public void setError(String val) {
        // Null is sent as an empty string. setError and addError send the same "error" property.
        setProp("error", val == null ? "" : val);
    }


    /**
     * True if the native object has an error.
     */
    public boolean hasError() {
        boolean val = getBooleanProp("has.error", null);
        return val;
    }

    // -------------------------------------
    // message (error/info/warn/debug)
    // -------------------------------------

    /**
     * Adds an error message (e.g., based on an Exception).
     */
    public void addError(String val) {
        setProp("error", val == null ? "" : val);
    }


    /**
     * Adds a warning message.
     */
    public void addWarning(String val) {
        setProp("warning", val == null ? "" : val);
    }


    /**
     * Adds an information message.
     */
    public void addInformation(String val) {
        setProp("information", val == null ? "" : val);
    }


    /**
     * Adds a verbose message.
     */
    public void addVerbose(String val) {
        setProp("verbose", val == null ? "" : val);
    }


    /**
     * Adds a debug message.
     */
    public void addDebug(String val) {
        setProp("debug", val == null ? "" : val);
    }


    // -------------------------------------
    // max message, max error, clear message
    // -------------------------------------

    /**
     * Sets the maximum number of messages kept by the native object.
     */
    public void setMaxMessages(int val) {
        setProp("max.messages", new Integer(val));
    }


    /**
     * Sets the maximum number of errors kept by the native object.
     */
    public void setMaxErrors(int val) {
        setProp("max.errors", new Integer(val));
    }


    /**
     * Sets the maximum length of messages kept by the native object.
     */
    public void setMaxMessageLength(int val) {
        setProp("max.message.length", new Integer(val));
    }


    /**
     * Clears all messages of the native object.
     */
    public void clearMessages() {
        setProp("clear.messages", null);
    }


    // -------------------------------------
    // get max message, error number, etc.
    // -------------------------------------

    /**
     * Retrieves the maximum number of messages kept by the native object.
     */
    public int getMaxMessages() {
        int val = getIntProp("max.messages", null);
        return val;
    }


    /**
     * Retrieves the maximum number of errors kept by the native object.
     */
    public int getMaxErrors() {
        int val = getIntProp("max.errors", null);
        return val;
    }


    /**
     * Retrieves the maximum length of messages kept by the native object.
     */
    public int getMaxMessageLength() {
        int val = getIntProp("max.message.length", null);
        return val;
    }


    /**
     * Retrieves the number of messages currently held.
     */
    public int getNumMessages() {
        int val = getIntProp("num.messages", null);
        return val;
    }


    /**
     * Retrieves the number of messages added.
     */
    public int getNumMessagesAdded() {
        int val = getIntProp("num.messages.added", null);
        return val;
    }


    /**
     * Retrieves the message at index i.
     */
    public String getMessage(int i) {
        String val = getStringProp("message", new Integer(i));
        return val;
    }


    /**
     * Retrieves the number of messages at the given severity level.
     */
    public int getNumMessagesAtLevel(String severityString) {
        int val = getIntProp("num.messages.at.level", severityString);
        return val;
    }


    /**
     * Gets the severity string of the message at index i.
     */
    public String getMessageSeverityString(int i) {
        String val = getStringProp("severity", new Integer(i));
        return val;
    }


    /**
     * Retrieves the severity of the message at index i as a *_MESSAGE_SEVERITY value.
     */
    public int getMessageSeverity(int i) {
        String severityString = getMessageSeverityString(i);

             // Throws NullPointerException if the severity property comes back null. Any string
             // that is not recognized, "debug" included, maps to DEBUG_MESSAGE_SEVERITY.
             if (severityString.equals("error"))       return ERROR_MESSAGE_SEVERITY;
        else if (severityString.equals("warning"))     return WARNING_MESSAGE_SEVERITY;
        else if (severityString.equals("information")) return INFORMATION_MESSAGE_SEVERITY;
        else if (severityString.equals("verbose"))     return VERBOSE_MESSAGE_SEVERITY;

        return DEBUG_MESSAGE_SEVERITY;
    }


    // -------------------------------------
    // convert levelNum methods
    // -------------------------------------


    /**
     * Converts a double to a level number; NA stays NA, values outside [0, 65535) become 0.
     */
    public static int convertDoubleToLevelNum(double val) {
        // NaN gives -1. Values from 0 up to 65534.999 are truncated toward zero, for example 12.7
        // gives 12; negatives and values of 65535 or more give 0, not NA.
        if (isDoubleNA(val) == true) return getLevelNumNA();
        if (val < 0 || val >= 65535) return 0;
        return (int) val;
    }


    /**
     * Converts a level number to a double; NA becomes the double NA.
     */
    public static double convertLevelNumToDouble(int val) {
        // Every negative level number counts as NA and becomes NaN, not only -1.
        if (isLevelNumNA(val) == true) return getDoubleNA();
        return (double) val;
    }


    // -------------------------------------
    // levelNum NA methods
    // -------------------------------------


    /**
     * True if the level number is NA (negative).
     */
    public static boolean isLevelNumNA(int val) {
        // Any negative value is NA, so -1 from getLevelNumNA and -5 both test true.
        return val < 0;
    }


    /**
     * Returns the level number NA value.
     */
    public static int getLevelNumNA() {
        return -1;
    }


    // -------------------------------------
    // double NA methods
    // -------------------------------------


    /**
     * True if the double is NA (NaN).
	 */
    public static boolean isDoubleNA(double val) {
        return Double.isNaN(val) == true;
    }


    /**
     * @return The double NA value (NaN).
	 */
    public static double getDoubleNA() {
        return Double.NaN;
    }


    // -------------------------------------
    // string and time/date NA methods
    // -------------------------------------


    /**
     * @return True if the string is null or the string NA value.
	 */
    public static boolean isStringNA(String val) {
        // A null string is treated as NA, the same as the U+FFFF marker.
        return val == null || val.equals(m_stringNA);
    }

    /**
     * The string NA value: a single U+FFFF character.
     */
    private static final String m_stringNA = new String(new char[] {'\uffff'});

    /**
     * Returns the string NA value.
     */
    public static String getStringNA() {
        return m_stringNA;
    }


    /**
     * Returns the time/date NA value.
     */
    public static long getTimeDateNA() {
        return Long.MAX_VALUE;
    }


    /**
     * True if the value is within 15 of the time/date NA value.
     *
     */
    public static boolean isTimeDateNA(long val) {
        // Values from Long.MAX_VALUE - 14 through Long.MAX_VALUE count as NA, so the NA value
        // getTimeDateNA returns tests true.
        return val > Long.MAX_VALUE - 15;
    }


    // ----------------------------------------------------
    // constructor methods/class statics
    // ----------------------------------------------------

    /**
     * Creates the native object without registering an extra library.
     *
     * @param classNames class names; [0] is used in error messages
     */
    public void createCNKObject(String[] classNames) {
        createCNKObject(null, classNames);
    }

    /**
     * Creates the native object, first registering the given library if any.
     *
     * @param libraryName library to register, or null
     * @param classNames class names; [0] is used in error messages
     */
    public void createCNKObject(String libraryName, String[] classNames) {

        // initialize state
        String mainClassName = classNames != null && classNames.length > 0 ? classNames[0] : "no-class";
        // Reset before any early return, so a failed create leaves the proxy with tag -1 and every
        // later property call throws with m_createError.
        m_tag = -1;
        m_createError = "";

        // handle init problems in environment
        if (getInitialLibrariesLoaded() == false) {
            m_createError = "can't create " + mainClassName + " object: " + getInitialLibrariesStatus();
            return;
        }

        // register library if desired
        String libraryRegisterError = null;
        // A failed library registration does not stop creation; its message is used only if the
        // native create also fails.
        if (libraryName != null && libraryName.equals("") == false) {
            registerLibrary(libraryName);
            if (getRegisterLibraryOK(libraryName) == false) {
                libraryRegisterError = "can't create " + mainClassName + " object: " + getRegisterLibraryStatus(libraryName);
            }
        }

        // create C object
        m_tag = create_cnk_object(classNames);
        if (m_tag < 0) {
            if (libraryRegisterError != null) {
                m_createError = libraryRegisterError;
            }
            else {
                m_createError = "can't create " + mainClassName + " object: unknown error";
            }
        }

        // send pending global settings if OK
        if (m_tag >= 0) {
            if (m_doubleDateEpochNeedsToBeSentToCNKObj == true) {
                setProp("double.date.epoch", new Long(m_doubleDateEpoch));
                m_doubleDateEpochNeedsToBeSentToCNKObj = false;
            }
            if (m_errorOnLevelOverflowNeedsToBeSentToCNKObj == true) {
                setProp("error.on.level.overflow", new Boolean(m_errorOnLevelOverflow));
                m_errorOnLevelOverflowNeedsToBeSentToCNKObj = false;
            }
            if (m_errorOnStringTruncationNeedsToBeSentToCNKObj == true) {
                setProp("error.on.string.truncation", new Boolean(m_errorOnStringTruncation));
                m_errorOnStringTruncationNeedsToBeSentToCNKObj = false;
            }
            if (m_useWindowsStringEncodingNeedsToBeSentToCNKObj == true) {
                setProp("use.windows.string.encoding", new Boolean(m_useWindowsStringEncoding));
                m_useWindowsStringEncodingNeedsToBeSentToCNKObj = false;
            }
        }

    }

    /**
     * Returns true if the native object was created successfully.
     */
    public boolean getCreateOK() {
        return m_tag >= 0;
    }

    /**
     * Returns a String representation of the current error associated with an object creation.
     */
    public String getCreateError() {
        String err = m_createError == null || m_createError.equals("") ? "unknown error" : m_createError;
        return err;
    }


    /**
     * Throws an exception if object creation failed.
     */
    public void createCheck() throws Exception {
        if (getCreateOK() == false) {
            throw new Exception(getCreateError());
        }
    }


    // ----------------------------------------------------
    // internal methods
    // ----------------------------------------------------


    private Object handleObjectProp(boolean setIt, String propName, Object args) {

        // Guards every property call on a proxy whose creation failed or never ran; the message
        // carries the creation error.
        if (m_tag < 0) {
            String err = "object error in " + (setIt ? "set/" : "get/") + propName + " : " + m_createError;
            throw new RuntimeException(err);
        }

        Object prop1 = null;
        Object prop2 = null;
        Object prop3 = null;

        // an Object[] supplies up to three arguments
        if (args instanceof Object[]) {
            Object[] argArray = (Object[]) args;
            if (argArray.length > 0) {
                prop1 = argArray[0];
            }
            if (argArray.length > 1) {
                prop2 = argArray[1];
            }
            if (argArray.length > 2) {
                prop3 = argArray[2];
            }
        }
        else {
            prop1 = args;
        }

        Object val = null;
        if (setIt == true) {
            val = set_property(m_tag, propName, prop1, prop2, prop3);
        }
        else {
            val = get_property(m_tag, propName, prop1, prop2, prop3);
        }

        // check for error and throw exception so that JAVA does the right
        // thing
        if (val != null && val instanceof String) {
            String msg = (String) val;
            if (msg.equals("unknown.property.error.flag") == true) {
                String err = "can't " + (setIt ? "set" : "get") + " " + propName + " for " + getClass().getName() + " object : unknown property";
                throw new RuntimeException(err);
            }
            else if (msg.equals("unknown.object.error.flag") == true) {
                // The message includes this proxy's toString, which makes further native calls,
                // isValid and then name and status, when the tag still checks valid.
                String err = "can't " + (setIt ? "set" : "get") + " " + propName + " for " + getClass().getName() + " object : unknown object " + this;
                throw new RuntimeException(err);
            }
        }

        return val;
    }

    // ----------------------------------------------
    // generic global property methods
    // ----------------------------------------------

    private static void setDebugDLLFlag(boolean val) {
        set_global_property("debug.dll.flag", new Boolean(val), null, null);
    }

    /**
     * Sets the converter of the native object.
     */
    public void setConverter(Object obj) {
        setProp("converter", obj);
    }

    /**
     * Sets the global default converter.
     */

    public static void setDefaultConverter(Object obj) {
        set_global_property("converter", obj, null, null);
    }


    // ----------------------------------------------------
    // native methods (cnkjava library)
    // ----------------------------------------------------

    private native long create_cnk_object(String[] names);
    private native Object get_property(long tag, String propname, Object arg1, Object arg2, Object arg3);
    private native Object set_property(long tag, String propname, Object arg1, Object arg2, Object arg3);

    private static native Object get_global_property(String propname, Object arg1, Object arg2, Object arg3);
    private static native Object set_global_property(String propname, Object arg1, Object arg2, Object arg3);

    private native boolean is_tag_valid(long tag);
    private native void destroy_CNKObj(long tag);

    private static native long get_data_storage();

    private long m_tag = -1;
    private String m_createError = "";

    /**
     * Returns the native data storage handle.
     */
    public static long getDataStorage() {
        return get_data_storage();
    }


    private native String get_first_class_from_tag(long tag);

    // ----------------------------------------------------
    // library/path methods
    // ----------------------------------------------------

    private static native String set_up_library_path(String libName);
    private static native void register_library_file(String libName);
    private static native String register_library_file_get_status(String libName);

    /**
     * Detected once at class load from the os.name system property; it picks the Windows or the
     * other subdirectory under sprime.home.
     */
    private static boolean g_isWindowsOS = System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0;

    /**
     * Returns the native library file name for a library name.
     */
    public static String getLibraryFileName(String libraryName) {

        try {
            if (libraryName == null) libraryName = "null";
            File libraryNameFile = new File(libraryName);
            String fileName = libraryName;
            // Absolute paths are used unchanged; a bare name is mapped to the platform file name
            // and placed in the library directory.
            if (libraryNameFile.isAbsolute() == false) {
                fileName = System.mapLibraryName(fileName);  // e.g., libcnkjava.so (linux), cnkjava.dll (windows)
                if ("aix".equals(System.getProperty("os.name", "unknown").toLowerCase())) {
                    fileName = getAIXDependentLibraryName(fileName); // e.g., libcnkjava.a becomes libcnkjava.so
                }

                String sphome = System.getProperty("sprime.home", null);
                String cnkDir = System.getProperty("cnk.library.dir", null);
                String binDir = null;
                // cnk.library.dir takes priority over sprime.home. If neither is set, binDir stays
                // null and new File(null, name) resolves against the working directory.
                if (cnkDir != null && cnkDir.length() > 0) {
                    binDir = cnkDir + File.separator;
                }
                else if (sphome != null) {
                    binDir = sphome + (g_isWindowsOS ? "/splus/cmd/" : "/splus/newfun/lib/");
                }

                fileName = new File(binDir, fileName).getAbsolutePath();

            }
            return fileName;
        }
        catch(Exception ex) {
            System.out.println("error in getLibraryFileName(" + libraryName + ")");
            ex.printStackTrace();
            return null;
        }
    }

    // ----------------------------------------------------
    // library registration
    // ----------------------------------------------------

    private static Hashtable m_registeredLibraries = new Hashtable();

    /**
     * Registers a native library and records its file name and status.
     */
    public static void registerLibrary(String libraryName) {

        // Null or empty names are not recorded, so getRegisterLibraryDone stays false for them.
        if (libraryName == null || libraryName.equals("")) return;

        // check to see if already registered
        // if registered, do not do anything
        if (m_registeredLibraries.containsKey(libraryName) == true) {
            return;
        }

        // find the file and register it
        String fileName = getLibraryFileName(libraryName);
        String status = null;
        if (fileName == null) {
            status = "library " + libraryName + " file name is null";
        }
        else if (new File(fileName).exists() == false) {
            status = "library " + libraryName + ", file name does not exist: " + fileName;
        }
        else {
            String registerStatus = "";
            try {
                registerStatus = register_library_file_get_status(fileName);
            }
            catch(Exception ex) {
                registerStatus = ex.toString();
            }

            // The native call returns an empty string on success; null or any text counts as
            // failure.
            if (registerStatus != null && registerStatus.equals("") == true) {
                status = registerStatus;
            }
            else {
                status = "problem registering library " + libraryName + ", file name " + fileName + ": " + registerStatus;
            }
        }

        if (status == null) {
            status = "";
        }

        // Entries are {fileName, status}; an empty status means OK, as getRegisterLibraryOK tests.
        m_registeredLibraries.put(libraryName, new String[] {fileName, status});

        // log failures
        if (status != null && status.length() > 0) {
            System.out.println("registered library=" + libraryName + ", file=" + fileName + ", status=" + status);
        }
    }

    private static String[] getRegisterLibraryInfo(String libraryName) {

        // look up
        String[] vals = null;
        if (libraryName == null || libraryName.equals("")) {
        }
        else {
            vals = (String[]) m_registeredLibraries.get(libraryName);
        }

        // Unregistered names get a placeholder entry with a non-empty status, so
        // getRegisterLibraryOK reports false for them.
        if (vals == null || vals.length < 2) {
            vals = new String[] {"unknownLibraryFileName", "unknown library: " + libraryName} ;
        }

        return vals;
    }

    public static String getRegisterLibraryFileName(String libraryName) {
        return getRegisterLibraryInfo(libraryName)[0];
    }

    public static String getRegisterLibraryStatus(String libraryName) {
        return getRegisterLibraryInfo(libraryName)[1];
    }

    /**
     * True if the library was registered with an empty (OK) status
     */
    public static boolean getRegisterLibraryOK(String libraryName) {
        String status = getRegisterLibraryStatus(libraryName);
        return status != null && status.equals("");
    }

    /**
     * True if registration of the library was attempted
     */
    public static boolean getRegisterLibraryDone(String libraryName) {
        return libraryName != null && m_registeredLibraries.containsKey(libraryName);
    }


    /**
     * Loads a JNI library; returns an empty string on success, else an error status.
     */
    public static String javaLoadLibrary(String libraryName) {

        // A null or empty name counts as success without loading anything.
        if (libraryName == null || libraryName.equals("")) return "";

        // try to load
        String fileName = getLibraryFileName(libraryName);
        String status = "unknown error";
        if (fileName == null) {
            status = "library " + libraryName + " file name is null";
        }
        else {
            try {
                // System.load needs an absolute path, which getLibraryFileName gives for bare
                // names.
                System.load(fileName);
                status = "";
            }
            catch(UnsatisfiedLinkError err) {
                status = "UnsatisfiedLinkError loading JNI library " + libraryName + ", file: " + fileName + ", err: " + err.getMessage();
            }
            catch(Exception ex) {
                status = "Exception loading JNI library " + libraryName + ", file: " + fileName + ", err: " + ex;
            }
        }

        // log failures
        if (status != null && status.equals("") == false) {
            System.out.println("JNI library load: " + status);
        }

        return status;
    }

    // ----------------------------------------------------
    // initial work done always on load
    // ----------------------------------------------------

    private static boolean g_initialLibrariesLoaded = false;
    /**
     * Static fields initialize in textual order before the static block runs, so these defaults
     * are in place even if an earlier static initializer reads them; the static block then resets
     * them again explicitly.
     */
    private static String g_initialLibrariesStatus = "unknown error";

    /**
     * Returns true if the initial libraries were loaded and registered.
     */
    public static boolean getInitialLibrariesLoaded() {
        return g_initialLibrariesLoaded;
    }

    /**
     * Returns the error status of loading the initial libraries.
     */
    public static String getInitialLibrariesStatus() {
        return g_initialLibrariesStatus;
    }

    // ----------------------------------------------------
    // initial properties flow down to core properties
    // ----------------------------------------------------

    private static boolean m_errorOnLevelOverflowNeedsToBeSentToCNKObj = true;
    private static boolean m_errorOnLevelOverflow = false;
    private static boolean m_errorOnStringTruncationNeedsToBeSentToCNKObj = true;
    private static boolean m_errorOnStringTruncation = false;
    private static boolean m_useWindowsStringEncodingNeedsToBeSentToCNKObj = true;
    private static boolean m_useWindowsStringEncoding = false;

    /**
     * Sets whether level overflow is an error.
     */
    static public void setErrorOnLevelOverflow(boolean val) {
        // Setting the same value again does not mark it pending, which avoids resending it; the
        // same holds for the other global setters.
        if (val != m_errorOnLevelOverflow) {
            m_errorOnLevelOverflow = val;
            m_errorOnLevelOverflowNeedsToBeSentToCNKObj = true;
        }
    }

    /**
     * Returns whether level overflow is an error.
     */
    static public boolean getErrorOnLevelOverflow() {
        return m_errorOnLevelOverflow;
    }


    /**
     * Sets whether string truncation is an error.
     */
    static public void setErrorOnStringTruncation(boolean val) {
        if (val != m_errorOnStringTruncation) {
            m_errorOnStringTruncation = val;
            m_errorOnStringTruncationNeedsToBeSentToCNKObj = true;
        }
    }

    /**
     * Returns whether string truncation is an error.
     */
    static public boolean getErrorOnStringTruncation() {
        return m_errorOnStringTruncation;
    }


    /**
     * Sets whether the Windows string encoding is used.
     */
    static public void setUseWindowsStringEncoding(boolean val) {
        if (val != m_useWindowsStringEncoding) {
            m_useWindowsStringEncoding = val;
            m_useWindowsStringEncodingNeedsToBeSentToCNKObj = true;
        }
    }

    /**
     * Returns whether the Windows string encoding is used.
     */
    static public boolean getUseWindowsStringEncoding() {
        return m_useWindowsStringEncoding;
    }

    // ----------------------------------------------------
    // initial properties - dates
    // ----------------------------------------------------

    private static boolean m_doubleDateEpochNeedsToBeSentToCNKObj = true;
    private static long m_doubleDateEpoch = 0;

    /**
     * Sets the epoch used for double date values.
     */
    public static void setDoubleDateEpoch(long val) {
        if (val != m_doubleDateEpoch) {
            m_doubleDateEpoch = val;
            m_doubleDateEpochNeedsToBeSentToCNKObj = true;
        }
    }

    /**
     * Returns the epoch used for double date values.
     */
    public static long getDoubleDateEpoch() {
        return m_doubleDateEpoch;
    }

    // ----------------------------------------------------
    // static initializer
    // ----------------------------------------------------

	static {
        // start in the failed state
        g_initialLibrariesLoaded = false;
        g_initialLibrariesStatus = "unknown error";

        // State
        m_errorOnLevelOverflowNeedsToBeSentToCNKObj = true;
        m_errorOnLevelOverflow = false;
        m_errorOnStringTruncationNeedsToBeSentToCNKObj = true;
        m_errorOnStringTruncation = false;
        m_useWindowsStringEncodingNeedsToBeSentToCNKObj = true;
        m_useWindowsStringEncoding = false;

        // Each loading step runs only if every earlier step succeeded, so g_initialLibrariesStatus
        // keeps the first failure and g_initialLibrariesLoaded stays false after any failure.
        boolean ok = true;

        // base library, then the string encoding flag
        if (ok == true) {
            String status = javaLoadLibrary("cnkbase");
            if (status.equals("") == false) {
                g_initialLibrariesStatus = status;
                ok = false;
            }
            // The encoding flag is set even when cnkbase failed to load;
            // setUseWindowsStringEncoding only marks it pending, and it reaches a native object
            // later in createCNKObject.
            boolean useWindowsEncodingFlag = System.getProperty("iminer.use.windows.string.encoding", "").toLowerCase().equals("true");
            // The pending flag was set true just above, so the value is sent to the first native
            // object created, even when it is false.
            setUseWindowsStringEncoding(useWindowsEncodingFlag);
        }

        // the JNI library that comprises all Java work
        if (ok == true) {
            String status = javaLoadLibrary("cnkjava");
            if (status.equals("") == false) {
                g_initialLibrariesStatus = status;
                ok = false;
            }
        }

        // register cnkjava, cnkbase and cnkmisc
        if (ok == true) {
            boolean debugDLL = System.getProperty("iminer.debug.register.library", "").toLowerCase().equals("true");
            // This needs cnkjava to be loaded, because set_global_property is one of its native
            // methods; that is why it sits after the cnkjava load.
            setDebugDLLFlag(debugDLL);

            // The returned status is not acted on; a failure here does not stop registration or
            // clear g_initialLibrariesLoaded.
            String libPathStatus = set_up_library_path(getLibraryFileName("cnkjava"));
            if (libPathStatus != null && libPathStatus.equals("") == false) {
            }

            registerLibrary("cnkjava");
            registerLibrary("cnkbase");
            registerLibrary("cnkmisc");

            // Set true even if one of the three registrations failed; a failed registration is
            // recorded in m_registeredLibraries and only surfaces when createCNKObject is given
            // that library name.
            g_initialLibrariesLoaded = true;
        }

        // date time epoch to start with
        m_doubleDateEpochNeedsToBeSentToCNKObj = true;
        m_doubleDateEpoch = 0;

	}

    /**
     * Replaces a ".a" extension with ".so"; other names are returned unchanged.
     */
    public static String getAIXDependentLibraryName(String libName) {
        // Only the last extension is checked, for example "libx.a" becomes "libx.so"; names
        // without a dot are returned unchanged.
        if (libName != null && libName.length() > 0 && libName.lastIndexOf(".") != -1 &&
            libName.substring(libName.lastIndexOf(".")).equals(".a")) {
            return (libName.substring(0, libName.lastIndexOf("."))  + ".so");

        }
        else {
            return libName;
        }
    }

}

// end of file
