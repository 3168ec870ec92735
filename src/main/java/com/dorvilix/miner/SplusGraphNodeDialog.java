package com.dorvilix.miner;

import com.dorvilix.miner.graphdlg.controls.MinerControlMethods;
import com.dorvilix.miner.graphdlg.controls.MinerControlMetrics;
import com.dorvilix.miner.graphdlg.controls.MinerDataColumnListProvider;
import com.dorvilix.miner.graphdlg.controls.MinerFunctionInfo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Base dialog for S-PLUS graph nodes: sampling controls, a column list provider fed from input 0,
 * and optional deletion of nodes registered through setDeleteOnClose when the dialog closes.
 */
public class SplusGraphNodeDialog extends NodeDialog
{
    private MinerFunctionInfo m_funcInfo;
    private LocalDataColumnListProvider m_columnListProvider;
    private boolean m_checkRequiredFields = false;
    private boolean m_launchedFromTableView = false;
    private Vector m_deleteOnCloseVector = null;
    private JRadioButton m_allRowsRadioButton;
    private JRadioButton m_maxRowsRadioButton;
    private JTextField m_maxRowsTextField;
    
    /**
     * Chunking is turned off here, so the chunk controls from the base dialog stay visible but
     * can't be used.
     */
    protected SplusGraphNodeDialog()
    {        
        //Disable the chunk size text field.
        chunkTextField.setEnabled(false);

        //Disable the chunk radio buttons.
        chunkButtons[0].setEnabled(false);
        chunkButtons[1].setEnabled(false);
        
        getApplyButton().setVisible(true);
        
        getAddButton().setVisible(true);
        
        // The first pack lays out the components so the root pane's minimum size is known before
        // the padding below is added.
        pack();
        
        //Adjust the size of the dialog to look nicer.
        //The following lines pad the minimum size to allow
        //for the components to be displayed.
        //In particular, it gives room for the JLabel components
        //to be displayed.
        Dimension rootSize = getRootPane().getMinimumSize();
        // Adds two label heights to the height and 30 pixels to the width. For example, a 400x300
        // minimum with 20-pixel labels becomes 430x340.
        int paddedHeight = rootSize.height + 2 * MinerControlMetrics.getLabelDimension().height;
        int paddedWidth = rootSize.width + 30;
        Dimension paddedSize = new Dimension(paddedWidth, paddedHeight);
        setMinimumSize(paddedSize);
        setSize(paddedSize);

        // The second pack runs after the new minimum size is set, so the final layout honours the
        // padding.
        pack();
    }
    
    protected MinerFunctionInfo getFunctionInfo()
    {
        if (m_funcInfo == null)
        {
            m_funcInfo = new MinerFunctionInfo();
        }
        return m_funcInfo;
    }
    
    protected MinerDataColumnListProvider getColumnListProvider()
    {
        if (m_columnListProvider == null)
        {
            m_columnListProvider = new LocalDataColumnListProvider(this);
        }
        return m_columnListProvider;
    }
    /**
     * Looks up the named class and calls its static no-argument getInstance. Any failure is
     * printed and null is returned, so callers must be ready for a null dialog.
     */
    public static SplusGraphNodeDialog getInstance(
            String dialogClassName)
    {
        SplusGraphNodeDialog dlg = null;
        
        try
        {
            //Invoke the static 'getInstance' method of the named dialog class
            Class cls = ExtensionManager.getClassForName(dialogClassName);
            Method mthd = cls.getMethod("getInstance");
            // The cast throws if the class's getInstance returns something else. That exception is
            // caught below and also gives null.
            dlg = (SplusGraphNodeDialog)mthd.invoke(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        return dlg;
    }
    
    public boolean displaySeedPanel()
    {
        return true;
    }
    
    /**
     * Restores controls from the node's properties. It uses m_columnListProvider directly, so
     * getColumnListProvider must have been called before this, for example while building the
     * controls.
     */
    public void restoreProperties()
    {
        super.restoreProperties();

        m_columnListProvider.refreshColumnList();
        
        XTProps props = getNodeModel().getXTProps();
        getFunctionInfo().setValues(props);
      
        //Determine whether the current node requires sampling
        boolean mustSample = false;
        // A node must sample when its dialog class name ends with any entry in
        // NODES_REQUIRE_SAMPLING. This allows names qualified with a prefix.
        for (int i = 0; i < SplusGraphEngineNode.NODES_REQUIRE_SAMPLING.length; i++)
        {
            if (props.getValue(SplusGraphNodeModel.DIALOG_CLASS_TAG).endsWith(SplusGraphEngineNode.NODES_REQUIRE_SAMPLING[i]))
            {
                mustSample = true;
                break;
            }
        }
        
        //Set the initially selected item
        //If we know the current node requires sampling, select the
        //maximum rows item
        if (mustSample == true || props.getBoolean("doSample", true) == true)
        {
            m_maxRowsRadioButton.setSelected(true);
        }
        else
        {
            m_allRowsRadioButton.setSelected(true);
        }
        
        //If we know the current node requires sampling, then permanently disable 
        //the item indicating that all available rows will be used
        if (mustSample == true)
        {
            // The all-rows button is disabled here and nothing in this class enables it again.
            m_allRowsRadioButton.setEnabled(false);
        }
        
        //Set the initial text field value
        String sampleSize = props.getValue("sampleSize", Long.toString(10000));
        m_maxRowsTextField.setText(sampleSize);
        // The text field is editable only while max-rows is selected. The radio-button listener
        // keeps the same rule.
        m_maxRowsTextField.setEnabled(m_maxRowsRadioButton.isSelected());
    }
    
    /**
     * Saves the sampling choice with the text exactly as typed. An empty field is stored as an
     * empty sampleSize.
     */
    public void saveProperties() throws NodeDialog.DialogException
    {
        super.saveProperties();

        XTProps props = getNodeModel().getXTProps();
        getFunctionInfo().updateXTProps(props);
        
        props.set("doSample", m_maxRowsRadioButton.isSelected());
        props.set("sampleSize", m_maxRowsTextField.getText());
        
        // The properties are written back after the function info and sampling values are set, so
        // the model receives all of them together.
        getNodeModel().setXTProps(props);
    }
    
    /**
     * Builds the sampling panel and creates the radio buttons and text field. It must run before
     * restoreProperties, which uses those fields.
     */
    public JPanel getSampleGroup()
    {
        //Panel to hold the heading and radio buttons
        JPanel blockPanel = new JPanel(new GridBagLayout());
        blockPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(MinerApp.getText("SplusScriptDialog_blockPanel")),
            BorderFactory.createEmptyBorder(5, 5, 5, 5)));

        //Commmon listener used by all radio buttons.  This action listener
        //must keep track of whether or not the text field can be edited.
        ActionListener requirementsListener = new ActionListener()
        {
            public void actionPerformed(ActionEvent event) 
            {
                m_maxRowsTextField.setEnabled(m_maxRowsRadioButton.isSelected());
            }
        };
        
        //Create the first radio button.
        m_allRowsRadioButton = new JRadioButton(MinerApp.getText("SplusScriptDialog_allRows"));
        m_allRowsRadioButton.setSelected(true);
        m_allRowsRadioButton.addActionListener(requirementsListener);
        
        //Create the second radio button.
        m_maxRowsRadioButton = new JRadioButton(MinerApp.getText("SplusScriptDialog_maxRows"));
        m_maxRowsRadioButton.setMnemonic('x');
        m_maxRowsRadioButton.addActionListener(requirementsListener);
        
        //Create the row count text field.
        m_maxRowsTextField = new JTextField(10);
        // The field's document is swapped for InputIntegerDoc. The field's width is 10 columns.
        m_maxRowsTextField.setDocument(new InputIntegerDoc());
        
        ButtonGroup rowHandlingButtons = new ButtonGroup();
        rowHandlingButtons.add(m_allRowsRadioButton);
        rowHandlingButtons.add(m_maxRowsRadioButton);
        
        Insets none = new Insets(0,0,0,0);
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets = none;
        constraints.weightx = 1.0;
        constraints.gridx = 0;
        constraints.gridy = 0;
        // Max-rows and its text field share row 0, and all-rows sits on row 1 below them.
        blockPanel.add(m_maxRowsRadioButton, constraints);
        
        constraints.gridx = 0;
        constraints.gridy = 1;
        blockPanel.add(m_allRowsRadioButton, constraints);
        
        constraints.gridx = 1;
        constraints.gridy = 0;
        blockPanel.add(m_maxRowsTextField, constraints);
        
        return blockPanel;
    }
    
    /**
     * The super.onOk call happens unless required-field checking is enabled and isComplete returns
     * false. Registered nodes are deleted only when the dialog has closed.
     */
    public void onOk()
    {
        //If there are any properties to check before saving
        if (checkRequiredFields() == false || isComplete() == true)
        {
            super.onOk();
        }
        
        // Once the OK has closed the dialog, nodes registered for deletion are removed.
        if (!isVisible() && m_deleteOnCloseVector != null && m_deleteOnCloseVector.size() > 0)
        {
            deleteNodes(m_deleteOnCloseVector);
        }
    }

    public void onCancel()
    {
        super.onCancel();
        
        if (m_deleteOnCloseVector != null && m_deleteOnCloseVector.size() > 0)
        {
            deleteNodes(m_deleteOnCloseVector);
        }
    }
    
    /**
     * While MinerApp is running, the nodes are taken out of vec and deleted by a timer that looks
     * again every 250 ms, so the calling event thread is not blocked. Otherwise only
     * ActivityNodeModel entries are removed from the document and from vec, so other entries
     * remain.
     */
    public void deleteNodes(Vector vec)
    {
        //wait until the application is no longer running
        if (MinerApp.isRunning())
        {
            final Vector pending = new Vector(vec);
            vec.clear();
            Timer retry = new Timer(250, new ActionListener()
            {
                public void actionPerformed(ActionEvent event)
                {
                    deleteNodes(pending);
                }
            });
            retry.setRepeats(false);
            retry.start();
            return;
        }
        
        WorksheetDocument doc = MinerApp.getCurrentDoc();
        for (int i=0; i<vec.size(); i++)
        {
            if (vec.get(i) instanceof ActivityNodeModel)
            {
                ActivityNodeModel model = (ActivityNodeModel)vec.get(i);
                BaseNodeArea area = doc.findNodeByID(model.getID());
                // Input links are removed before the node, using each parent model's node area to
                // find the link.
                for (int j=0; j<model.getNumInputs(); j++)
                {
                    BaseNodeArea inputArea = doc.findNodeByID(model.getAParentModel(j).getID());
                    doc.removeObject(doc.findLinkByNodes(inputArea, area));
                }
                doc.removeObject(area);
                vec.remove(i);
                //Stay at this index, the next element has shifted into it
                i--;
            }
        }
    }
    
    /**
     * The Vector is created on first use. Adding the same model twice lists it twice.
     */
    public void setDeleteOnClose(ActivityNodeModel nodeModel)
    {
        if (m_deleteOnCloseVector == null)
        {
            m_deleteOnCloseVector = new Vector();
        }
        m_deleteOnCloseVector.add(nodeModel);
    }
    
    public boolean checkRequiredFields()
    {
        return m_checkRequiredFields;
    }
    
    public void setCheckRequiredFields(boolean doCheck)
    {
        m_checkRequiredFields = doCheck;
    }
    
    /**
     * Always returns true here, so with the default, onOk always proceeds.
     */
    public boolean isComplete()
    {
        boolean result = true;
        
        return result;
    }
    
    //Make sure that input field is not empty
    public boolean warnIfEmpty(MinerControlMethods field)
    {
        boolean isComplete = true;
        if(field.getValue().equals(""))
        {
            JOptionPane.showMessageDialog(this,
                    field.getText()+" "+MinerApp.getText("GraphDialog_msg_fieldRequiresaValue"),
                    MinerApp.getText("GraphDialog_msg_requiredFieldEmpty"),
                    JOptionPane.WARNING_MESSAGE);
            
            isComplete = false;
        }
        
        return isComplete;
    }
    
    /**
     * Returns null for null input and otherwise an array of the same length with each name mapped.
     */
    private String[] getMappedColumnNames(String[] origNames)
    {
        if(origNames == null)
        {
            return null;
        }
        String[] splusNames = new String[origNames.length];
        for(int i=0; i<splusNames.length; i++)
        {
            splusNames[i] = getMappedColumnName(origNames[i]);
        }
        return splusNames;
    }
    
    private String getMappedColumnName(String name)
    {
        return name;//No name mapping is performed
    }
    /**
     * Returns the names from input 0 of the given type. When there is no node model, or any
     * failure occurs, the result is the single entry "<ERROR>".
     */
    public String[] getColumnList(String type)
    {
        if ( getNodeModel() == null )
        {
            return new String[] {"<ERROR>"};
        }

        String[] namesArray;
        try 
        {
            Vector namesVec = getNodeModel().getInputMetaData(0).getDataFieldsWithType(type);
            
            //Convert Vector to String[]
            namesArray = new String[namesVec.size()];
            for (int i=0; i<namesVec.size(); ++i)
            {
                namesArray[i] = (String)namesVec.get(i);
            }            
        }
        catch(Exception e)
        {
            namesArray = new String[] {"<ERROR>"};
            e.printStackTrace();
        }
        return getMappedColumnNames(namesArray);
    }
    //--------------------------------------------------------------------------
    //Internal classes
    //--------------------------------------------------------------------------    
    private class LocalDataColumnListProvider implements MinerDataColumnListProvider
    {
        //We need a pointer to the nodeDialog so that we can 
        //get the input column names when populating Combo Boxes
        Vector m_controls = new Vector();
        NodeDialog m_nodeDialog = null;
        String[] m_columnList = new String[0];
        
        public LocalDataColumnListProvider(NodeDialog nodeDialog)
        {
            super();
            m_nodeDialog = nodeDialog;
            refreshColumnList();
        }
        
        //------------------------------------------------------------------------------
        //Public methods
        //------------------------------------------------------------------------------
        public String[] getColumnList()
        {
            return m_columnList;
        }

        public void registerColumnControl(MinerControlMethods control)
        {
            m_controls.add(control);
        }
        
        /**
         * The type argument is ignored, so typed controls get the full column list.
         */
        public void registerColumnControl(MinerControlMethods control, String type)
        {
            m_controls.add(control);
        }
        
        /**
         * Rebuilds the list from input 0 and sends it to every registered control. On failure or
         * with no node model, the list is the single entry "<ERROR>".
         */
        public void refreshColumnList()
        {
            if ( m_nodeDialog.getNodeModel() == null )
            {
                m_columnList = new String[] {"<ERROR>"};
                return;
            }

            try 
            {
                Vector namesVec = m_nodeDialog.getNodeModel().getInputMetaData(0).getColumnNames();
                
                //Convert Vector to String[]
                m_columnList = new String[namesVec.size()];
                for (int i=0; i<namesVec.size(); ++i)
                {
                    m_columnList[i] = (String)namesVec.get(i);
                }            
            }
            catch(Exception e)
            {
                m_columnList = new String[] {"<ERROR>"};
                e.printStackTrace();
            }
            m_columnList = getMappedColumnNames(m_columnList);
            
            Iterator iter = m_controls.iterator();
            while(iter.hasNext())
            {
                MinerControlMethods control = (MinerControlMethods)iter.next();
                control.setOptionList(m_columnList);
            }
        }
    }
}
