package com.dorvilix.cnkengine;

import java.util.Arrays;

import com.dorvilix.cnkjava.CNKObj;

/**
 * Stand-in for the native data engine's column storage: the values of one column of a buffer
 * or of a transform's staging rows, in a growable array of the column's type.
 */
final class ColumnData {

    static final int DOUBLE = 0;
    static final int FACTOR = 1;
    static final int STRING = 2;
    static final int TIMEDATE = 3;
    static final int BLOB = 4;

    final int type;
    double[] d;
    int[] f;
    long[] t;
    String[] s;
    long[] bo;
    long[] bl;

    ColumnData(int type, int capacity) {
        this.type = type;
        capacity = Math.max(capacity, 16);
        switch (type) {
        case FACTOR:   f = new int[capacity]; break;
        case STRING:   s = new String[capacity]; break;
        case TIMEDATE: t = new long[capacity]; break;
        case BLOB:     bo = new long[capacity]; bl = new long[capacity]; break;
        default:       d = new double[capacity];
        }
    }

    static int typeCode(String type) {
        if ("factor".equals(type)) return FACTOR;
        if ("string".equals(type)) return STRING;
        if ("timeDate".equals(type)) return TIMEDATE;
        if ("blob".equals(type)) return BLOB;
        return DOUBLE;
    }

    int capacity() {
        switch (type) {
        case FACTOR:   return f.length;
        case STRING:   return s.length;
        case TIMEDATE: return t.length;
        case BLOB:     return bo.length;
        default:       return d.length;
        }
    }

    void ensure(int rows) {
        int cap = capacity();
        if (rows <= cap)
            return;
        int n = Math.max(rows, cap * 2);
        switch (type) {
        case FACTOR:   f = Arrays.copyOf(f, n); break;
        case STRING:   s = Arrays.copyOf(s, n); break;
        case TIMEDATE: t = Arrays.copyOf(t, n); break;
        case BLOB:     bo = Arrays.copyOf(bo, n); bl = Arrays.copyOf(bl, n); break;
        default:       d = Arrays.copyOf(d, n);
        }
    }

    void setNA(int row) {
        switch (type) {
        case FACTOR:   f[row] = CNKObj.getLevelNumNA(); break;
        case STRING:   s[row] = null; break;
        case TIMEDATE: t[row] = CNKObj.getTimeDateNA(); break;
        case BLOB:     bo[row] = -1; bl[row] = -1; break;
        default:       d[row] = CNKObj.getDoubleNA();
        }
    }

    boolean isNA(int row) {
        switch (type) {
        case FACTOR:   return CNKObj.isLevelNumNA(f[row]);
        case STRING:   return CNKObj.isStringNA(s[row]);
        case TIMEDATE: return CNKObj.isTimeDateNA(t[row]);
        case BLOB:     return bo[row] < 0 || bl[row] < 0;
        default:       return CNKObj.isDoubleNA(d[row]);
        }
    }
}
