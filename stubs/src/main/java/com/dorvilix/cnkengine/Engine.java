package com.dorvilix.cnkengine;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Stand-in for the native data engine behind com.dorvilix.cnkjava (libraries cnkbase, cnkjava,
 * cnkio, cnkmisc, cnksp). The JNI shim libcnkjava (stubs/native/cnkshim.c) forwards the natives
 * of CNKObj, and the engine natives declared in the miner package, to the static methods here.
 * Objects live in a registry by tag; each is a plain Java peer (buffers, pipeline, procs) that
 * moves rows for real. Model and algorithm procs that it does not have report that they are not
 * available in this engine.
 */
public class Engine {

    /** Returned for a property an object does not know. */
    static final String UNKNOWN_PROPERTY = "unknown.property.error.flag";
    static final String UNKNOWN_OBJECT = "unknown.object.error.flag";

    private static final Map<Long, EngineObject> g_objects = new HashMap<Long, EngineObject>();
    private static final Map<Object, EngineObject> g_byProxy = new IdentityHashMap<Object, EngineObject>();
    private static long g_nextTag = 1;

    /** Global settings (debug.dll.flag, converter, ...). */
    static final Map<String, Object> g_globals = new HashMap<String, Object>();

    public static synchronized long create(Object proxy, String[] classNames) {
        if (classNames == null || classNames.length == 0)
            return -1;
        EngineObject obj = newPeer(classNames[0], classNames);
        obj.m_proxy = proxy;
        obj.m_classNames = classNames;
        obj.m_tag = g_nextTag++;
        g_objects.put(obj.m_tag, obj);
        g_byProxy.put(proxy, obj);
        return obj.m_tag;
    }

    private static EngineObject newPeer(String className, String[] classNames) {
        if (className.equals("CNKMemoryBuf"))
            return new Buffer(false);
        if (className.equals("CNKBackingFileBuf"))
            return new Buffer(true);
        if (className.equals("CNKPipeline"))
            return new Pipeline();
        if (className.equals("CNKProcCount"))
            return new CountProc();
        if (className.equals("CNKProcJavaTransform"))
            return new TransformProc();
        if (className.equals("CNKProcFile"))
            return new FileProc();
        if (className.equals("CNKProcIdentity"))
            return new IdentityProc(true);
        if (className.equals("CNKProcNullWriter"))
            return new IdentityProc(false);
        if (className.equals("CNKProcCov"))
            return new CovProc();
        if (className.equals("CNKProcOutlier"))
            return new OutlierProc();
        if (className.equals("CNKProcRandomReader"))
            return new RandomReaderProc();
        if (className.equals("CNKProcPrintf"))
            return new PrintfProc();
        if (className.equals("CNKProcLm"))
            return new LmProc();
        if (className.equals("CNKProcGenerateInput"))
            return new GenerateInputProc();
        if (className.equals("CNKProcILM"))
            return new IlmProc(false);
        if (className.equals("CNKProcIGLM"))
            return new IlmProc(true);
        if (className.equals("CNKProcAglm"))
            return new AglmProc();
        if (className.equals("CNKProcGLMFit"))
            return new GlmFitProc(false);
        if (className.equals("CNKProcAglmFit"))
            return new GlmFitProc(true);
        if (className.equals("CNKProcTree"))
            return new TreeProc();
        if (className.equals("CNKProcRpart"))
            return new RpartProc();
        if (className.equals("CNKProcNNet"))
            return new NNetProc();
        if (className.equals("CNKProcNNetPredict"))
            return new NNetPredictProc();
        if (className.equals("CNKProcCoxReg"))
            return new CoxRegProc();
        if (className.equals("CNKProcCoxRegPredict"))
            return new CoxRegPredictProc();
        if (className.equals("CNKProcKMeans"))
            return new KMeansProc();
        if (className.equals("CNKProcPrinComp"))
            return new PrinCompProc();
        if (className.equals("CNKProcKMeansPredict"))
            return new KMeansPredictProc();
        if (className.equals("CNKProcPrinCompPredict"))
            return new PrinCompPredictProc();
        for (int i = 0; i < classNames.length; i++)
            if ("CNKProc".equals(classNames[i]))
                return new UnavailableProc();
        return new EngineObject();
    }

    static synchronized EngineObject lookup(long tag) {
        return g_objects.get(tag);
    }

    /** The peer of a proxy, or null. */
    static synchronized EngineObject peerOf(Object proxy) {
        return proxy == null ? null : g_byProxy.get(proxy);
    }

    public static Object get(Object proxy, long tag, String prop, Object a1, Object a2, Object a3) {
        EngineObject obj = lookup(tag);
        if (obj == null)
            return UNKNOWN_OBJECT;
        return obj.get(prop, a1, a2, a3);
    }

    public static Object set(Object proxy, long tag, String prop, Object a1, Object a2, Object a3) {
        EngineObject obj = lookup(tag);
        if (obj == null)
            return UNKNOWN_OBJECT;
        return obj.set(prop, a1, a2, a3);
    }

    public static synchronized Object getGlobal(String prop, Object a1, Object a2, Object a3) {
        return g_globals.get(prop);
    }

    public static synchronized Object setGlobal(String prop, Object a1, Object a2, Object a3) {
        g_globals.put(prop, a1);
        return null;
    }

    public static synchronized boolean isValid(long tag) {
        return g_objects.containsKey(tag);
    }

    public static void destroy(long tag) {
        EngineObject obj;
        synchronized (Engine.class) {
            obj = g_objects.remove(tag);
            if (obj != null)
                g_byProxy.remove(obj.m_proxy);
        }
        if (obj != null)
            obj.destroy();
    }

    /** Bytes in use: the Java heap in use. */
    public static long dataStorage() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    public static String firstClass(long tag) {
        EngineObject obj = lookup(tag);
        return obj == null ? null : obj.m_classNames[0];
    }

    public static String setUpLibraryPath(String libFile) {
        return "";
    }

    /** Every library registers: the engine is in Java. */
    public static String registerLibrary(String libFile) {
        return "";
    }

    /** The probability natives of the Univariate node (NaN for the normality test). */
    public static double probability(String name, double a, double b, double c, double d, long l1, long l2) {
        return Distributions.probability(name, a, b, c, d, l1, l2);
    }

    /** BDLSampleEngineNode.getRBinom: one binomial draw. */
    public static double rbinom(double size, double prob, long seed) {
        return Distributions.rbinom(size, prob, seed);
    }

    /** A native routine that this engine does not have. */
    public static void notAvailable(String name) {
        throw new UnsupportedOperationException(name + " is not available in this engine");
    }
}
