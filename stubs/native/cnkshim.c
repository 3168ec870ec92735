/*
 * Stand-in for the native data engine's JNI library cnkjava (libcnkjava.so).
 *
 * Exports the 12 natives of com.dorvilix.cnkjava.CNKObj and the engine natives declared in
 * the miner package (UnivariateEngineNode, BDLSampleEngineNode, TreePredictor,
 * NaiveBayesPredictor); each one forwards to a static method of the Java engine
 * com.dorvilix.cnkengine.Engine (stubs/src/main/java). Java exceptions thrown there stay
 * pending and propagate to the Java caller.
 */
#include <jni.h>

#define ENG "com/dorvilix/cnkengine/Engine"
#define OBJ "Ljava/lang/Object;"
#define STR "Ljava/lang/String;"
#define P(name) Java_com_dorvilix_cnkjava_CNKObj_##name

static jclass eng(JNIEnv *e) { return (*e)->FindClass(e, ENG); }

static jmethodID sm(JNIEnv *e, jclass c, const char *n, const char *s) {
    return c ? (*e)->GetStaticMethodID(e, c, n, s) : 0;
}

/* ---- CNKObj ---- */

JNIEXPORT jlong JNICALL P(create_1cnk_1object)(JNIEnv *e, jobject self, jobjectArray names) {
    jclass c = eng(e); jmethodID m = sm(e, c, "create", "(" OBJ "[" STR ")J");
    return m ? (*e)->CallStaticLongMethod(e, c, m, self, names) : -1;
}

static jobject prop(JNIEnv *e, const char *n, jobject self, jlong tag, jstring p, jobject a, jobject b, jobject d) {
    jclass c = eng(e); jmethodID m = sm(e, c, n, "(" OBJ "J" STR OBJ OBJ OBJ ")" OBJ);
    return m ? (*e)->CallStaticObjectMethod(e, c, m, self, tag, p, a, b, d) : 0;
}

JNIEXPORT jobject JNICALL P(get_1property)(JNIEnv *e, jobject s, jlong t, jstring p, jobject a, jobject b, jobject d) {
    return prop(e, "get", s, t, p, a, b, d);
}

JNIEXPORT jobject JNICALL P(set_1property)(JNIEnv *e, jobject s, jlong t, jstring p, jobject a, jobject b, jobject d) {
    return prop(e, "set", s, t, p, a, b, d);
}

static jobject gprop(JNIEnv *e, const char *n, jstring p, jobject a, jobject b, jobject d) {
    jclass c = eng(e); jmethodID m = sm(e, c, n, "(" STR OBJ OBJ OBJ ")" OBJ);
    return m ? (*e)->CallStaticObjectMethod(e, c, m, p, a, b, d) : 0;
}

JNIEXPORT jobject JNICALL P(get_1global_1property)(JNIEnv *e, jclass k, jstring p, jobject a, jobject b, jobject d) {
    return gprop(e, "getGlobal", p, a, b, d);
}

JNIEXPORT jobject JNICALL P(set_1global_1property)(JNIEnv *e, jclass k, jstring p, jobject a, jobject b, jobject d) {
    return gprop(e, "setGlobal", p, a, b, d);
}

JNIEXPORT jboolean JNICALL P(is_1tag_1valid)(JNIEnv *e, jobject s, jlong t) {
    jclass c = eng(e); jmethodID m = sm(e, c, "isValid", "(J)Z");
    return m ? (*e)->CallStaticBooleanMethod(e, c, m, t) : JNI_FALSE;
}

JNIEXPORT void JNICALL P(destroy_1CNKObj)(JNIEnv *e, jobject s, jlong t) {
    jclass c = eng(e); jmethodID m = sm(e, c, "destroy", "(J)V");
    if (m) (*e)->CallStaticVoidMethod(e, c, m, t);
}

JNIEXPORT jlong JNICALL P(get_1data_1storage)(JNIEnv *e, jclass k) {
    jclass c = eng(e); jmethodID m = sm(e, c, "dataStorage", "()J");
    return m ? (*e)->CallStaticLongMethod(e, c, m) : -1;
}

JNIEXPORT jstring JNICALL P(get_1first_1class_1from_1tag)(JNIEnv *e, jobject s, jlong t) {
    jclass c = eng(e); jmethodID m = sm(e, c, "firstClass", "(J)" STR);
    return m ? (*e)->CallStaticObjectMethod(e, c, m, t) : 0;
}

static jstring s1(JNIEnv *e, const char *n, jstring a) {
    jclass c = eng(e); jmethodID m = sm(e, c, n, "(" STR ")" STR);
    return m ? (*e)->CallStaticObjectMethod(e, c, m, a) : 0;
}

JNIEXPORT jstring JNICALL P(set_1up_1library_1path)(JNIEnv *e, jclass k, jstring a) {
    return s1(e, "setUpLibraryPath", a);
}

JNIEXPORT jstring JNICALL P(register_1library_1file_1get_1status)(JNIEnv *e, jclass k, jstring a) {
    return s1(e, "registerLibrary", a);
}

JNIEXPORT void JNICALL P(register_1library_1file)(JNIEnv *e, jclass k, jstring a) {
    s1(e, "registerLibrary", a);
}

/* ---- natives declared in the miner package ---- */

static jdouble pr(JNIEnv *e, const char *n, jdouble a, jdouble b, jdouble c2, jdouble d, jlong l1, jlong l2) {
    jclass c = eng(e); jmethodID m = sm(e, c, "probability", "(" STR "DDDDJJ)D");
    jstring name = (*e)->NewStringUTF(e, n);
    return m ? (*e)->CallStaticDoubleMethod(e, c, m, name, a, b, c2, d, l1, l2) : 0;
}

#define U(name) Java_com_dorvilix_miner_UnivariateEngineNode_##name

JNIEXPORT jdouble JNICALL U(getPrStudentT)(JNIEnv *e, jclass k, jdouble t, jdouble df) {
    return pr(e, "getPrStudentT", t, df, 0, 0, 0, 0);
}

JNIEXPORT jdouble JNICALL U(getPrSignedRank)(JNIEnv *e, jclass k, jdouble sr, jdouble sum, jdouble n, jdouble v,
                                             jlong allTies, jlong numZeroes) {
    return pr(e, "getPrSignedRank", sr, sum, n, v, allTies, numZeroes);
}

JNIEXPORT jdouble JNICALL U(getPrSignStat)(JNIEnv *e, jclass k, jdouble gt, jdouble lt) {
    return pr(e, "getPrSignStat", gt, lt, 0, 0, 0, 0);
}

JNIEXPORT jdouble JNICALL U(getPrNormality)(JNIEnv *e, jclass k, jdouble s) {
    return pr(e, "getPrNormality", s, 0, 0, 0, 0, 0);
}

/* reports through the engine that a native routine is not available (a pending exception) */
static void na(JNIEnv *e, const char *n) {
    jclass c = eng(e); jmethodID m = sm(e, c, "notAvailable", "(" STR ")V");
    if (m) (*e)->CallStaticVoidMethod(e, c, m, (*e)->NewStringUTF(e, n));
}

JNIEXPORT jdouble JNICALL Java_com_dorvilix_miner_BDLSampleEngineNode_getRBinom(JNIEnv *e, jclass k,
        jdouble size, jdouble prob, jlong seed) {
    jclass c = eng(e); jmethodID m = sm(e, c, "rbinom", "(DDJ)D");
    return m ? (*e)->CallStaticDoubleMethod(e, c, m, size, prob, seed) : 0;
}

JNIEXPORT jlong JNICALL Java_com_dorvilix_miner_tree_model_TreePredictor_output_1model(JNIEnv *e, jclass k,
        jstring outputDir, jstring inputDir, jlong nTrees, jlong nLevels, jlong maxComps, jlongArray nNodes,
        jdoubleArray nums, jdoubleArray cols, jdoubleArray ops, jdoubleArray vals, jdoubleArray probs,
        jdoubleArray scores, jobjectArray depLevels, jlong nColumns, jlong maxLevels, jobjectArray colNames,
        jlongArray numLevels, jobjectArray levelNames) {
    na(e, "output_model");
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_dorvilix_miner_tree_model_NaiveBayesPredictor_output_1model(JNIEnv *e, jclass k,
        jstring outputDir, jstring inputDir, jlong nIndepCols, jlong nDepLevels, jlongArray nIndepLevels,
        jdoubleArray iProbs, jdoubleArray pMatrix, jobjectArray depLevels, jlong nColumns, jlong maxLevels,
        jobjectArray colNames, jlongArray numLevels, jobjectArray levelNames) {
    na(e, "output_model");
    return 0;
}
