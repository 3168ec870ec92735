package com.dorvilix.miner;

import javax.swing.event.ChangeEvent;

/**
 * Implemented by predict nodes that take their model from an exportable node.
 */
public interface PMMLImportable extends PMMLBase {

    /* sets the predict node properties to reflect the values in exporter */
    public void setPredictNodeProperties(PMMLExportable exporter, boolean setmd);

    /* sets the fitted model file to be used by the predict node */
    public void setPredictNodeModel(PMMLExportable exporter, boolean copyNow);

    public void stateChanged(ChangeEvent e);
}
