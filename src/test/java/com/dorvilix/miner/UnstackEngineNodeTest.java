package com.dorvilix.miner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An Unstack node with empty columns pruned, in a Read Text File -> Unstack -> Write Text File
 * network: the pruning pass reads one row past the last, which must not fail the run.
 */
public class UnstackEngineNodeTest {
    @Rule
    public TemporaryFolder m_folder = new TemporaryFolder();

    @Test
    public void unstacksByKeyAndDropsEmptyGroupColumn() throws Exception {
        XTProps props = new XTProps();
        props.set(UnstackEngineNode.GROUP_COLUMNS_ATTRIBUTE_TAG, "g", "");
        props.set(UnstackEngineNode.KEY_COLUMNS_ATTRIBUTE_TAG, "key", "");
        props.set(UnstackEngineNode.VALUE_COLUMN_ATTRIBUTE_TAG, "v");
        List<String[]> rows = new ExpressionNetworkRunner(m_folder.getRoot())
            .run("key,g,v\nk1,a,1\nk2,b,2\nk1,b,3\nk2,a,5\nk2,c,\n",
                 UnstackEngineNode.class.getName(), props);

        assertEquals(3, rows.size());
        assertArrayEquals(new String[] { "key", "a", "b" }, rows.get(0));
        assertArrayEquals(new String[] { "k1", "1", "3" }, rows.get(1));
        assertArrayEquals(new String[] { "k2", "5", "2" }, rows.get(2));
    }
}
