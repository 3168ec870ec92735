package com.dorvilix.cnkengine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the native data engine's adaptive linear regression proc (CNKProcAglm): the node
 * sends only "model.imml" (terms with pairwise interactions "a:b", intercept, weights) and
 * "XMLFile"; the dialog's iteration, tolerance and positive-response settings never reach the
 * proc, so the fit is the weighted least-squares fit of IlmProc on those terms. The fitted model
 * is written to XMLFile (complete before the node sets closeFile) and is also given as
 * "fitted.model.pmml". CNKProcAglmFit (GlmFitProc) reads it back from the file.
 */
class AglmProc extends IlmProc {

    AglmProc() {
        super(false);
    }

    @Override
    String fit(GlmModel m) throws Exception {
        String fitted = fitLinear(m, 0.5, false);
        String file = storedString("XMLFile", "");
        if (file.length() == 0)
            throw new IllegalArgumentException("no XMLFile given for the model");
        File parent = new File(file).getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        Files.write(new File(file).toPath(), fitted.getBytes(StandardCharsets.UTF_8));
        return fitted;
    }
}
