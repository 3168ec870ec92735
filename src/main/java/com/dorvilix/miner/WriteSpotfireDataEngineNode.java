package com.dorvilix.miner;

import com.dorvilix.cnkjava.CNKProc;

import java.io.File;

/*************************************************************************
 *
 * BIGDATA ENGINE NODE CLASS:  WriteSpotfireDataEngineNode
 *
 *************************************************************************
 */
public class WriteSpotfireDataEngineNode extends SplusScriptEngineNode {

    /**
     * Returns a bolean indicating whether the activity requires a sample of data
     * to perform interactive calculations and data exploration.
     */
    @Override
    public boolean isSampleRequired() {
        return false;
    }

    /**
     * Returns a bolean indicating if the engine node is a BigData script node.
     */
    @Override
    public boolean isBigdataScript() {
        return true;
    }

    /**
     * Returns the transform function body which is used by exeute the write
     * spotfire data activity.
     */
    @Override
    public String getTransformFunctionBody() {

        // Works on a copy, so building the script never changes the node's own properties.
        XTProps props = (XTProps)getNodeProperties().copy();
        StringBuffer buf = new StringBuffer();

        String fileName = getNetworkManager().getAbsolutePath(props.getValue("filePath"));
        // Makes the path fully qualified, because the script may run with a different working
        // directory.
        fileName = new File(fileName).getAbsolutePath();        // full-qualify
        // Backslashes are doubled first, so the backslashes added when escaping quotes are not
        // doubled again. For example, C:\a"b becomes C:\\a\"b.
        fileName = fileName.replace("\\", "\\\\");
        // escape quotes so the path stays inside the script string literal
        fileName = fileName.replace("\"", "\\\"");

        // Builds a big-data script with one input and no outputs. The user function exports input
        // 1 to the file in STDF1 format.
        buf.append("bd.internal.miner.execute.bigdata.script(IM=IM,");
        buf.append("num.inputs=1, num.outputs=0, user.fn=function(IM) {\n");
        buf.append("library(Spotfire)\n");
        buf.append("exportDataToSTDF(IM$in1,\n");
        buf.append("file=\"" + fileName + "\",\n");
        buf.append("type=\"STDF1\")\n");
        buf.append("\n}\n)\n");

        String fn = buf.toString();

        // The assembled text is passed through getSafeTransformFunction before it is returned.
        fn = getSafeTransformFunction(fn);

        return fn;
    }

    /** Sets the CNKProc object for execution within the CNKEngine  */
    @Override
    public void procSetProperties(CNKProc proc) {
        super.procSetProperties(proc);
    }


    /** Calculates the output metadata
     * @param outputNum The output index (0 based) for which the output metadata should
     * be calculated.
     * @return  The outputMetaData object.
     * */
    @Override
    public XTMetaData calculateOutputMetaData(int outputNum) {
        return super.calculateOutputMetaData(outputNum);
    }

    /** Gets the estimated number of rows in the output based on the input for this
     * engine node.
     * @param proc The CNKProc to update to estimated number of rows.
     */
    @Override
    public long procGetEstimatedNumRows(CNKProc proc) {
        return super.procGetEstimatedNumRows(proc);
    }
}
