/*
 * Node model for code generation that keeps the write-file model behaviour but opens the shared
 * code-generation dialog.
 */
package com.dorvilix.miner;

public class GenerateCNodeModel extends WritePMMLFileNodeModel implements PMMLImportable
{

    public GenerateCNodeModel()
    {
        super();
    }

    public void showPropertiesDialog(boolean modality)
    {
        NodeDialog d = GenerateCDialog.getGenerateCDialog();
        d.setModal(modality);
        d.show(this);
    }
}
