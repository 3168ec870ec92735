package com.dorvilix.miner;

import java.io.FileOutputStream;
import java.io.IOException;

// Implementations write out a model as PMML text.

public interface PMMLGenerator {

    // writes the PMML to the given stream
    public void writePMML(FileOutputStream out) throws IOException;
}
