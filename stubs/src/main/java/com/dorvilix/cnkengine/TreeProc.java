package com.dorvilix.cnkengine;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native tree proc (peer of com.dorvilix.cnkjava.CNKProcTree): grows one tree
 * on the rows of its input by deviance (sum of squares for a continuous dependent column,
 * multinomial deviance for a categorical one) with min.size, min.cut and min.dev, on the first
 * max.rows rows when max.rows is positive, and writes the tree model to the file named by
 * XMLFile.
 */
class TreeProc extends Proc {

    @Override
    void step() {
        try {
            TreeData data = TreeData.read(storedString("model.imml", null), inbuf(0));
            int rows = data.m_numRows;
            long maxRows = storedLong("max.rows", 0);
            if (maxRows > 0 && maxRows < rows)
                rows = (int) maxRows;
            if (rows == 0)
                throw new Exception("no rows without missing values to grow the tree on");
            int[] use = new int[rows];
            for (int r = 0; r < rows; r++)
                use[r] = r;
            TreeGrower grower = new TreeGrower(data, TreeGrower.DEVIANCE, (int) storedLong("min.size", 10),
                                               (int) storedLong("min.cut", 5), storedDouble("min.dev", 0.01));
            List<TreeGrower.Node> trees = new ArrayList<TreeGrower.Node>();
            trees.add(grower.grow(use));
            writeModel(this, data, trees, null);
            m_rowsDone = rows;
        } catch (Exception ex) {
            addError("CNKProcTree: " + ex.getMessage());
        }
        m_done = true;
    }

    /** Writes the trees to the file named by the proc's XMLFile and reports what was used. */
    static void writeModel(Proc proc, TreeData data, List<TreeGrower.Node> trees, String criterion)
        throws Exception {
        String file = proc.storedString("XMLFile", null);
        if (file == null || file.length() == 0)
            throw new Exception("no XMLFile");
        Files.write(new File(file).toPath(), TreeGrower.toXml(data, trees, criterion).getBytes(StandardCharsets.UTF_8));
        if (data.m_numDropped > 0)
            proc.addMessage("information", data.m_numDropped + " rows with missing values left out");
    }
}
