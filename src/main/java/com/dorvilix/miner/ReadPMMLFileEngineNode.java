package com.dorvilix.miner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;

public class ReadPMMLFileEngineNode extends EngineNode {

    public boolean hasDataCacheProc() {
        return true;
    }
    
    public boolean hasCNKProc() {
        return false;
    }
 
    private static Transformer m_transformer = null;
    private static DocumentBuilder m_documentBuilder = null;
    /**
     * Any value whose first letter is T or t counts as true; an unset property defaults to "T". An
     * empty value throws here.
     */
    private static final boolean m_cacheXslTransformer = System.getProperty("iminer.cache.xsl.transformer", "T").substring(0,1).toUpperCase().equals("T");      
    
    public boolean executeDataCacheProc() throws Exception {
		
		//load the filename for the pmml file specified by the properties once the engine says go
		
		XTProps props = getNodeProperties();	
		
		String filename = getNetworkManager().getAbsolutePath(props.getValue("filePath"));
        
        //convert the contents of the PMML file into an XMLTree, and cache it for downstream nodes to use
        FileInputStream ins = new FileInputStream(filename);
        // The PMML is first rewritten through the PMML-to-IMML stylesheet into a workspace temp
        // file, then read back, so the cached model is always in the converted form.
        File f = createWorkspaceTempFile("imml", null);
        FileOutputStream os = new FileOutputStream(f);
        XMLTree tree = XMLTree.readFromFile(ins);
        tree.applyXSLTransform(os, XMLTree.PMML_TO_IMML_XSL_FILE);
        // The output stream must be closed before line 40 rereads the file, or the reader may see
        // an incomplete document.
        os.close();
        XMLTree fittedModel = XMLTree.readFromFile(f.getAbsolutePath());
        // Downstream nodes look the converted tree up under the key "model".
        setNodeCache("model", fittedModel);
        f.delete();
        return true;
	}
    @Override
    public XTMetaData calculateOutputMetaData(int outputNum) {
        try {
           return new XTMetaData();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
