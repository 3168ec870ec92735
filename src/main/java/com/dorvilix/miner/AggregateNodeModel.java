/*
 * Node model for an aggregate step that opens the shared aggregate dialog. Its stored settings
 * count as valid when each listed aggregate column exists in the first input's metadata and at
 * least one summary column is set.
 */
package com.dorvilix.miner;

import java.util.Vector;

import org.w3c.dom.Element;

public class AggregateNodeModel extends ActivityNodeModel {
	public AggregateNodeModel(Element elt) {
		super(elt);
	}
	public AggregateNodeModel(XTNetwork.NodeInfo element) {
		super(element);
	}
	public void showPropertiesDialog(boolean modality) {
		NodeDialog dlog = AggregateDialog.getInstance();
		dlog.setModal(modality);
		dlog.show(this);
	}
	public boolean isPropertiesValid() {
        XTProps pops = getXTProps();
        Vector aggcols = pops.getSubProperties(AggregateEngineNode.AGGREGATE_COLUMNS_ATTRIBUTE_TAG);
        Vector sumcols =
            pops.getSubProperties(AggregateEngineNode.SUMMARY_COLUMNS_ATTRIBUTE_TAG);
        try {
            if (isInputValid()) {
                XTMetaData md = getInputMetaData(0);
                for (int i = aggcols.size() - 1; i >= 0; i--) {
                    // nameToOrdinal gives -1 for an unknown name, so one missing aggregate column
                    // fails validation at once.
                    if (md.nameToOrdinal((String) aggcols.get(i)) == -1)
                        return (false);
                }
            }
        } catch (Exception e) {

        }
        // If reading the input metadata throws, the column check is abandoned and validity rests
        // on the summary list alone.
        return ((sumcols.size() > 0));
    }
}
