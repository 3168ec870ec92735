package com.dorvilix.miner;

import static org.junit.Assert.assertArrayEquals;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Modify Columns node in a Read Text File -> Modify Columns -> Write Text File network: a
 * dropped column, a renamed one and a number column made categorical.
 */
public class ModifyColumnsEngineNodeTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void dropsRenamesAndRetypesColumns() throws Exception {
        // Settings are keyed by modified columns / column name / setting.
        String tag = ModifyColumnsEngineNode.MODIFIED_COLUMNS_TAG;
        XTProps props = new XTProps();
        // An unselected column is dropped from the output.
        props.set(new String[] { tag, "y", ModifyColumnsEngineNode.IS_SELECTED_TAG }, "false");
        props.set(new String[] { tag, "x", ModifyColumnsEngineNode.NEW_NAME_TAG }, "xx");
        // id turns categorical but its values are still written as 7 and 9.
        props.set(new String[] { tag, "id", ModifyColumnsEngineNode.DATATYPE_TAG },
                  XTMetaData.CATEGORICAL_TYPE_ATTRIBUTE_TAG);
        List<String[]> rows = new ExpressionNetworkRunner(m_folder.getRoot())
            .run("id,x,y\n7,1.5,2\n9,3,4\n", ModifyColumnsEngineNode.class.getName(), props);

        assertArrayEquals(new String[] { "id", "xx" }, rows.get(0));
        assertArrayEquals(new String[] { "7", "1.5" }, rows.get(1));
        assertArrayEquals(new String[] { "9", "3" }, rows.get(2));
    }
}
