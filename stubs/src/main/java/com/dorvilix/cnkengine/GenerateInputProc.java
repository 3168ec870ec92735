package com.dorvilix.cnkengine;

/**
 * Stand-in for the native data engine's input generator (peer of
 * com.dorvilix.cnkjava.CNKProcGenerateInput): writes the rows of its input to the file named by
 * set.output.filename as the delimited text writer (FileProc) does, with its defaults: a header
 * line, commas, quoted strings.
 */
class GenerateInputProc extends FileProc {

    GenerateInputProc() {
        super.set("read", Boolean.FALSE, null, null);
    }

    @Override
    Object set(String prop, Object a1, Object a2, Object a3) {
        if (prop.equals("set.output.filename"))
            return super.set("file.name", a1, null, null);
        return super.set(prop, a1, a2, a3);
    }
}
