/*
 * Builds the legend and display-options panel that sits beside a classification or regression tree
 * view. The constructor takes the current tree from the collection and calls jbInit, which lays
 * out three areas with absolute positions: a legend showing sample node icons, checkboxes that set
 * display flags on the shared TreeCollection, and, when the collection holds more than one tree, a
 * slider with previous and next buttons. Every tree change goes through the slider: the buttons
 * and mouse clicks only move its value, and its ChangeListener asks the GUI to show that tree.
 * Each checkbox change updates a collection flag and then refreshes the GUI's JTree so nodes
 * redraw.
 */
package com.dorvilix.miner.tree.gui;

import com.dorvilix.miner.tree.model.ClassificationRegressionTree;
import com.dorvilix.miner.tree.model.ClassificationRegressionTreeNode;
import com.dorvilix.miner.tree.model.TreeCollection;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ListCellRenderer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class manages a panel which displays the legend for a tree.
 *
 */
public class TreeLegendViewPanel extends JPanel {
	/** Reference to the current GUI */
	ClassificationTreeGUI gui = null;
	
    /** Reference to the current tree */
	ClassificationRegressionTree tree = null;
	
    /** Reference to the current tree collection */
	TreeCollection treeColl = null;
	
    /** Reference to the current legend icon */
	ClassificationRegressionTreeIcon legendIcon = null;
    
    /** Layout manager for the panel */
    private BorderLayout borderLayout1 = new BorderLayout();
    
    /** Panel which contains all components */
    private JPanel backgroundPanel = new JPanel();
    
    /** Panel which contains the legend panel and the customize display panel */
    private JPanel iconPanel = new JPanel();
    
    /** Panel which contains the legend entries and the level buttons */
    private JPanel ratingPanel = new JPanel();
    
    /** Panel which holds the forward and back buttons for the tree collection */
    private JPanel navigateTreesPanel = new JPanel();
    
    /** Panel which allows the user to customize what is displayed */
    private JPanel customizeDisplayPanel = new JPanel();
    
    /** Label which shows the icon for the minimum prediction */
    private JLabel regMinLabel = null;
    
    /** Label which shows the icon for the middle prediction */
    private JLabel regMedLabel = null;
    
    /** Label which shows the icon for the maximum prediction */
    private JLabel regMaxLabel = null;
    
    private JLabel classLabel = null;
    
    private JLabel nodeSizeLabel = new JLabel();
    
    /** Label which describes the legend */
    private JLabel showLegendLabel = new JLabel();
    
    /** Label which describes the customize node checkboxes */
    private JLabel customizeNodeLabel = new JLabel();
    
    /** Checkbox used to toggle the splits display */
    private JCheckBox splitCheckbox = new JCheckBox();
    
    /** Checkbox used to toggle the node size display */
    private JCheckBox nodeSizeCheckbox = new JCheckBox();
    
    /** Checkbox used to toggle the score display */
    private JCheckBox scoreCheckbox = new JCheckBox();
    
    /** Checkbox used to toggle the probabilities display */
    private JCheckBox probCheckbox = new JCheckBox();
    
    /** Checkbox used to toggle the deviations display */
    private JCheckBox deviationCheckbox = new JCheckBox();
    
    /** Checkbox used to toggle the misclassification rate display */
    private JCheckBox riskCheckbox = new JCheckBox();
    
    private JCheckBox showSizeCheckBox = new JCheckBox();
    
    /** Slider which can be used to scroll through the trees */
    private JSlider treeSlider = null;
    
    /** Label for the slider bar */
    private JLabel numTreesLabel = new JLabel();
    
    /** Button which displays the previous tree in a tree collection */
    private JButton prevTreeButton = null;
    
    /** Button which displays the next tree in a tree collection */
    private JButton nextTreeButton = null;
    

    
    /**
	 * Creates the legend panel for the current tree of the given collection.
	 */
	public TreeLegendViewPanel(ClassificationTreeGUI treegui, TreeCollection tc) {
		// The GUI reference must be set before the next line, because the current tree index is
		// read from it; the collection holds the display flags that the checkbox listener writes
		// and that other views read.
		gui = treegui;
		treeColl = tc;
		// This tree is used only for its regression flag and its min_score and max_score values
		// when the legend is built; the panel does not follow later slider changes.
		tree = treeColl.getTree(gui.getCurrentTreeIndex());
        try {
            // Any exception from building the components is printed and not rethrown, so the
            // caller still receives a panel, possibly with only part of its components added.
            jbInit();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * This method initializes this Panel
     * @throws Exception
     */
    private void jbInit() throws Exception {
    	// UI strings are looked up by key through the GUI's static text lookup, so labels follow
    	// its text resources rather than literals in this class.
    	String numrecs = ClassificationTreeGUI.getText("treevis_legend_num_records");
        this.setLayout(borderLayout1);
        this.setBorder(BorderFactory.createEtchedBorder());
        customizeDisplayPanel.setBackground(Color.white);
        customizeDisplayPanel.setBounds(new Rectangle(29, 2, 150, 144));
        customizeDisplayPanel.setLayout(null);
        prevTreeButton = new JButton("<<");
        nextTreeButton = new JButton(">>");
        // One listener instance serves every checkbox and tells them apart by comparing the event
        // source with each checkbox field.
        CheckBoxListener customizeNodeListener = new CheckBoxListener();
        
        //a border layout manager was used for the instance of this class
        //a null layout manager is used for backgroundPanel, but icons take
        //up the entire panel.
        this.add(backgroundPanel);
        backgroundPanel.setBackground(Color.white);
        backgroundPanel.setLayout(null);
        iconPanel.setBackground(Color.white);
        iconPanel.setBounds(new Rectangle(1, 2, 400, 110));
        // With one row set, GridLayout ignores the column count and splits the 400-pixel width
        // evenly between the two panels later added, so the setBounds values given to ratingPanel
        // and customizeDisplayPanel are replaced at layout time.
        iconPanel.setLayout(new GridLayout(1,5));

        //create a panel which lets the user step through the trees of the collection
        navigateTreesPanel.setBackground(Color.lightGray);
        navigateTreesPanel.setBorder(BorderFactory.createLineBorder(Color.black));
        navigateTreesPanel.setBounds(new Rectangle(5, 112, 320, 35));
        navigateTreesPanel.setLayout(null);      
        numTreesLabel.setBackground(Color.lightGray);
        numTreesLabel.setBounds(new Rectangle(5, 3, 50, 20));
        numTreesLabel.setFont(ClassificationTreeGUI.labelFont);
        numTreesLabel.setText(treeColl.getNumberTrees() + " Trees:");
		navigateTreesPanel.add(numTreesLabel);
  	   	// The range runs from 0 to the last tree index, so slider values equal tree indices. With
  	   	// one tree the range is 0 to 0; with none the maximum would be -1, which the Swing range
  	   	// model rejects with an IllegalArgumentException that the constructor's catch then prints.
  	   	treeSlider = new JSlider(0,treeColl.getNumberTrees()-1,0);
  	   	treeSlider.setBounds(new Rectangle(110, 5, 150, 28));
  	   	treeSlider.setBackground(Color.lightGray);
  	   	treeSlider.setMajorTickSpacing(1);
  	   	treeSlider.setSnapToTicks(true);
  	   	treeSlider.setPaintTicks(true);
  	   	// Moving the slider is the single path to a new tree: the buttons and mouse clicks below
  	   	// only change its value, and this listener turns each change into a viewTree call.
  	   	treeSlider.addChangeListener(new SliderListener());
  	   	treeSlider.addMouseListener(new MouseListener() {
  	   		public void mouseClicked(MouseEvent e) {
  	   			// Each click sets the slider value from the click's x position, assuming the track
  	   			// starts about 5 pixels in and each tree takes an equal slice of the width.
  	   			// Example: a width of 150 and 4 trees gives 150/4 - 1 = 36, so a click at x=77
  	   			// selects (77-5)/36 = 2. The divisor is zero when the width divided by the tree
  	   			// count is 1, and then the click position is not used.
  	   			int increment = treeSlider.getWidth() / treeColl.getNumberTrees() - 1;
  	   			if (increment != 0) {
  	   				treeSlider.setValue((e.getX()-5) / increment);
  	   			}
  	   		}
  	   		public void mouseEntered(MouseEvent e) {
  	   		}	  
  	   		public void mouseExited(MouseEvent e) {
  	   		}
  	   		public void mouseReleased(MouseEvent e) {
  	   		}
  	   		public void mousePressed(MouseEvent e) {
  	   		}
  	   	});
 	   navigateTreesPanel.add(treeSlider,null);

  	    prevTreeButton.setBounds(new Rectangle(55, 7, 45, 15));
  	    prevTreeButton.setFont(ClassificationTreeGUI.labelFont);
 		prevTreeButton.setFocusPainted(false);
  	    // The slider starts at tree 0, so there is no previous tree at first; enablePrevTreeButton
  	    // and enableNextTreeButton let the GUI change both buttons later.
  	    prevTreeButton.setEnabled(false);
  	    prevTreeButton.setFont(ClassificationTreeGUI.buttonFont);
  	    navigateTreesPanel.add(prevTreeButton);
  	    nextTreeButton.setBounds(new Rectangle(270, 7, 45, 15));
  	    nextTreeButton.setFont(ClassificationTreeGUI.labelFont);
    	nextTreeButton.setFocusPainted(false);
  	    nextTreeButton.setFont(ClassificationTreeGUI.buttonFont);
  	    navigateTreesPanel.add(nextTreeButton);
  	    	    
  	    prevTreeButton.addActionListener(new ActionListener() {
  	    	public void actionPerformed(ActionEvent e) {
  	    		// Stepping stops at index 0, so the slider value never goes below its minimum
  	    		// through this button.
  	    		if (treeSlider.getValue() != 0) {
  	    			treeSlider.setValue(treeSlider.getValue()-1);
  	    		}
  	    	}
  	    });
  	    nextTreeButton.addActionListener(new ActionListener() {
  	    	public void actionPerformed(ActionEvent e) {
  	    		// Stepping stops at the last index, number of trees minus one; for 4 trees the
  	    		// button does nothing once the slider reads 3.
  	    		if (treeSlider.getValue() != treeColl.getNumberTrees()-1) {
  	    			treeSlider.setValue(treeSlider.getValue()+1);
  	    		}
  	    	}
  	    });
  	    
  	    //create a panel object which allows the user to toggle various elements
  	    //in a node.
        String showtext = ClassificationTreeGUI.getText("treevis_legend_show_text");
        String splitdec = ClassificationTreeGUI.getText("treevis_legend_split_dec");
        String scoretext = ClassificationTreeGUI.getText("treevis_legend_score");
        String probstext = ClassificationTreeGUI.getText("treevis_legend_probs_text");
        String devtext = "";
        // Classification trees label the deviance checkbox by the split criterion; a criterion
        // that is neither entropy nor gini prints an error and falls back to the generic deviance
        // text. Regression leaves the text empty because that checkbox is never shown.
        if (!treeColl.isRegression()) {
            String crit = treeColl.getCriterion();
            if (treeColl.miningSchema_attribute_entropy_value.equals(crit)) {
            	devtext = ClassificationTreeGUI.getText("treevis_legend_entropy_text");
            } else if (treeColl.miningSchema_attribute_gini_value.equals(crit)) {
            	devtext = ClassificationTreeGUI.getText("treevis_legend_gini_text");
            } else {
            	System.out.println("Error: unsupported tree type (" + crit + ").");
            	devtext = ClassificationTreeGUI.getText("treevis_legend_dev_text");
            }
        }
        String risktext = "";
        // The risk checkbox names the error measure that fits the tree type: sum of squared error
        // for regression and misclassification rate for classification.
        if (treeColl.isRegression()) {
        	risktext = ClassificationTreeGUI.getText("treevis_legend_sumsquarederror_text");
        } else {
        	risktext = ClassificationTreeGUI.getText("treevis_legend_misclassification_text");
        }

        customizeNodeLabel.setFont(ClassificationTreeGUI.labelFont);
        customizeNodeLabel.setText(showtext);
 	    customizeNodeLabel.setForeground(ColorBroker.getColor("nodeDetailsColor"));
 	    customizeNodeLabel.setFont(ClassificationTreeGUI.titleFont);
        customizeNodeLabel.setBounds(new Rectangle(5, 3, 113, 17));
        int offset = 0;
        // Regression shows only four checkboxes, so the first three rows are pushed 5 pixels
        // lower; for example the split checkbox moves from y=18 to y=23.
        if (treeColl.isRegression()) offset = 5;
 	    splitCheckbox.setFocusPainted(false);
        // All checkboxes start selected, and the listener only writes a flag on a state change, so
        // the collection's starting flag values are not set here.
        splitCheckbox.setSelected(true);
        splitCheckbox.setText(splitdec);
 	    splitCheckbox.setForeground(ColorBroker.getColor("nodeDetailsColor"));
 	    splitCheckbox.setBackground(Color.white);
        splitCheckbox.setActionCommand("splitCheckbox");
        splitCheckbox.setFont(ClassificationTreeGUI.labelFont);
        splitCheckbox.setBounds(new Rectangle(6, 18+offset, 136, 17));
        splitCheckbox.addItemListener(customizeNodeListener);
 	    scoreCheckbox.setFocusPainted(false);
        scoreCheckbox.setSelected(true);
        scoreCheckbox.setText(scoretext);
 	    scoreCheckbox.setForeground(ColorBroker.getColor("nodeDetailsColor"));
 	    scoreCheckbox.setBackground(Color.white);
        scoreCheckbox.setActionCommand("scoreCheckbox");
        scoreCheckbox.setFont(ClassificationTreeGUI.labelFont);
        scoreCheckbox.setBounds(new Rectangle(6, 33+offset, 73, 17));
        scoreCheckbox.addItemListener(customizeNodeListener);
 	    nodeSizeCheckbox.setFocusPainted(false);
        nodeSizeCheckbox.setSelected(true);
        nodeSizeCheckbox.setText(numrecs);
 	    nodeSizeCheckbox.setForeground(ColorBroker.getColor("nodeDetailsColor"));
 	    nodeSizeCheckbox.setBackground(Color.white);
        nodeSizeCheckbox.setActionCommand("nodeSizeCheckbox");
        nodeSizeCheckbox.setFont(ClassificationTreeGUI.labelFont);
        nodeSizeCheckbox.setBounds(new Rectangle(6, 48+offset, 110, 17));
        nodeSizeCheckbox.addItemListener(customizeNodeListener);
 	    riskCheckbox.setFocusPainted(false);
        riskCheckbox.setSelected(true);
        riskCheckbox.setText(risktext);
 	    riskCheckbox.setForeground(ColorBroker.getColor("nodeDetailsColor"));
 	    riskCheckbox.setBackground(Color.white);
 	    riskCheckbox.setFont(ClassificationTreeGUI.labelFont);
        riskCheckbox.setActionCommand("riskCheckbox");
        riskCheckbox.setBounds(new Rectangle(6, 63+offset, 137, 17));
        riskCheckbox.addItemListener(customizeNodeListener);
        // The deviation and probability checkboxes are configured, given the listener and added
        // only for classification; in regression they stay unattached and without listeners.
        if (!treeColl.isRegression()) {
        	deviationCheckbox.setFocusPainted(false);
        	deviationCheckbox.setSelected(true);
        	deviationCheckbox.setText(devtext);
        	deviationCheckbox.setForeground(ColorBroker.getColor("nodeDetailsColor"));
        	deviationCheckbox.setBackground(Color.white);
        	deviationCheckbox.setFont(ClassificationTreeGUI.labelFont);
        	deviationCheckbox.setActionCommand("deviationCheckbox");
        	deviationCheckbox.setBounds(new Rectangle(6, 78, 137, 17));
        	deviationCheckbox.addItemListener(customizeNodeListener);
        	probCheckbox.setFocusPainted(false);
        	probCheckbox.setSelected(true);
        	probCheckbox.setText(probstext);
        	probCheckbox.setForeground(ColorBroker.getColor("nodeDetailsColor"));
        	probCheckbox.setBackground(Color.white);	
        	probCheckbox.setActionCommand("probCheckbox");
        	probCheckbox.setFont(ClassificationTreeGUI.labelFont);
        	probCheckbox.setBounds(new Rectangle(6, 93, 102, 17));
        	probCheckbox.addItemListener(customizeNodeListener);
        }
        customizeDisplayPanel.add(customizeNodeLabel, null);
        customizeDisplayPanel.add(splitCheckbox, null);
        customizeDisplayPanel.add(nodeSizeCheckbox, null);
        customizeDisplayPanel.add(scoreCheckbox, null);
        customizeDisplayPanel.add(riskCheckbox, null);
        if (!treeColl.isRegression()) {
        	customizeDisplayPanel.add(deviationCheckbox, null);
        	customizeDisplayPanel.add(probCheckbox, null);
        }
        
        //set up the icons to be displayed in the legend for this node
        String classes = "";
        // The legend heading reads as prediction values for a regression tree and as class names
        // otherwise, decided by the tree rather than by the collection.
        if (tree.isRegression())
        	classes = ClassificationTreeGUI.getText("treevis_legend_predictionval");
        else
        	classes = ClassificationTreeGUI.getText("treevis_legend_classes");
        iconPanel.add(ratingPanel,null);
        iconPanel.add(customizeDisplayPanel,null);
        backgroundPanel.add(iconPanel,null);
        showLegendLabel.setText(classes);
        showLegendLabel.setForeground(ColorBroker.getColor("nodeDetailsColor"));
        showLegendLabel.setFont(ClassificationTreeGUI.titleFont);
        showLegendLabel.setBounds(new Rectangle(5, 3, 113, 17));
        ratingPanel.setBackground(Color.white);
        ratingPanel.setBounds(new Rectangle(2, 2, 167, 148));
        ratingPanel.setLayout(null);
        ratingPanel.add(showLegendLabel);
        if (tree.isRegression()) {
    		// An infinite minimum or maximum score is replaced by 0.0 on the tree itself, so the
    		// values printed below and any later reader of these fields see 0.0.
    		if(tree.min_score == Double.NEGATIVE_INFINITY || tree.min_score == Double.POSITIVE_INFINITY) {
    	       	tree.min_score = 0.0;
    		}
    		if(tree.max_score == Double.POSITIVE_INFINITY || tree.max_score == Double.NEGATIVE_INFINITY) {
    			tree.max_score = 0.0;
    		}
    		// The one-element array holds the sample value given to each regression icon: 0.0 for
    		// the minimum here, then 0.5 and 1.0 for the middle and maximum icons.
    		double[] example_prob = { 0.0 };
    		legendIcon = new ClassificationRegressionTreeIcon(treeColl,example_prob,0.1,-1,-1,false,true,false,true,true);
    		regMinLabel = new JLabel(treeColl.getDependentVar() + " = " + ClassificationRegressionTreeNode.doubleToFormatedString(tree.min_score),legendIcon,JLabel.LEFT);
    		regMinLabel.setFont(ClassificationTreeGUI.labelFont);
    		regMinLabel.setBounds(new Rectangle(5, 21, 200, 24));
    		ratingPanel.add(regMinLabel);
    		// Middle and maximum rows appear only when the two scores differ; if both are 5.0, or
    		// both infinities were reset to 0.0, just the single minimum row is shown.
    		if (tree.min_score != tree.max_score) {
    			example_prob[0] = 0.5;
    			legendIcon = new ClassificationRegressionTreeIcon(treeColl,example_prob,1.5708748705384235,-1,-1,false,true,false,true,true);
    			// The middle value is the mean of the extremes; with min_score 2.0 and max_score
    			// 10.0 the label shows the dependent variable name followed by 6.0 in the node
    			// number format.
    			regMedLabel = new JLabel(treeColl.getDependentVar() + " = " + ClassificationRegressionTreeNode.doubleToFormatedString(0.5*(tree.max_score + tree.min_score)),legendIcon,JLabel.LEFT);
    			regMedLabel.setFont(ClassificationTreeGUI.labelFont);
    			regMedLabel.setBounds(new Rectangle(5, 41, 200, 24));
    			ratingPanel.add(regMedLabel);
    			example_prob[0] = 1.0;
    			legendIcon = new ClassificationRegressionTreeIcon(treeColl,example_prob,3.141278494324434,-1,-1,false,true,false,true,true);
    			regMaxLabel = new JLabel(treeColl.getDependentVar() + " = " + ClassificationRegressionTreeNode.doubleToFormatedString(tree.max_score),legendIcon,JLabel.LEFT);
    			regMaxLabel.setFont(ClassificationTreeGUI.labelFont);
    			regMaxLabel.setBounds(new Rectangle(5, 61, 200, 24));
    			ratingPanel.add(regMaxLabel);
    		}
        } else {
        	// The array length is the number of levels of the dependent variable, taken from the
        	// per-variable category counts at the dependent variable's index; with zero levels no
        	// icons are built and the list is empty.
        	double[] prob = new double[treeColl.getNumCatVarsArray()[treeColl.getDependentVarIndex()]];
        	ClassificationRegressionTreeIcon[] icons = new ClassificationRegressionTreeIcon[prob.length];
        	// Each pass sets index i to 1.0 and clears index i-1, so the array holds a single 1.0
        	// at the current class when its icon is created; for 3 classes the passes see [1,0,0],
        	// [0,1,0] and [0,0,1].
        	for (int i=0; i < prob.length; i++) {
       			prob[i] = 1.0;
        		if (i > 0) {
        			prob[i-1] = 0.0;
        		}
				legendIcon = new ClassificationRegressionTreeIcon(treeColl,prob,0,-1,-1,false,true,false,true,false);
				icons[i] = legendIcon;
				// The icon's description carries the class level name, which the Renderer later
				// shows as the row text.
				icons[i].setDescription(treeColl.getLevelName(treeColl.getDependentVarIndex(),i));
        	}
        	JList jlist = new JList(icons);
    	   	// Selection colours are set to white and black so that a clicked legend row is drawn
    	   	// in white and black instead of a highlight colour.
    	   	jlist.setSelectionBackground(Color.white);
    	   	jlist.setSelectionForeground(Color.black);
    	   	Renderer renderer = new Renderer();
    	   	renderer.setPreferredSize(new Dimension(100,15));
    	   	jlist.setCellRenderer(renderer);
    	   	JScrollPane legendScrollPane = new JScrollPane();
    	   	JScrollBar scrollbar = new JScrollBar();
    	   	legendScrollPane.setVerticalScrollBar(scrollbar);
    	   	legendScrollPane.setBounds(5,20,165,64);
    	   	legendScrollPane.setRequestFocusEnabled(false);
    	   	// Rows are a fixed 100 by 15 pixels from the renderer's preferred size and the pane is
    	   	// 64 pixels tall, so about four classes show before the vertical scroll bar is needed.
    	   	legendScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    	   	legendScrollPane.getViewport().add(jlist);
    	   	ratingPanel.add(legendScrollPane);   	   			
    	}
        // tells the user how to change the viewable height of the tree      
        JLabel viewByLevelLabel = new JLabel(ClassificationTreeGUI.getText("treevis_legend_viewbylevel"));
        viewByLevelLabel.setBounds(6,90,70,15);
        viewByLevelLabel.setForeground(ColorBroker.getColor("nodeDetailsColor"));
 	    viewByLevelLabel.setFont(ClassificationTreeGUI.titleFont);
        ratingPanel.add(viewByLevelLabel);
        JButton downLevelButton = new JButton("<");
        downLevelButton.setRequestFocusEnabled(false);
        downLevelButton.setBounds(79,90,43,15);
        downLevelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	// The level buttons do not change any state here; they only ask the GUI to
            	// collapse or expand one level of the displayed tree.
            	gui.collapseLevel();
            }
        });
        JButton upLevelButton = new JButton(">");
        upLevelButton.setBounds(126,90,43,15);
        upLevelButton.setRequestFocusEnabled(false);
        upLevelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            	gui.expandLevel();
            }
        });
        ratingPanel.add(downLevelButton);
        ratingPanel.add(upLevelButton);
        ratingPanel.setVisible(true);
        // The navigation panel is added only for collections with more than one tree, although its
        // slider and buttons are built in every case.
        if (treeColl.getNumberTrees() > 1)
			backgroundPanel.add(navigateTreesPanel, null);
    }         
    
    /**
     * Deselecting a checkbox that was selected fires an item event, so the listener clears the
     * matching collection flag. In regression the deviation and probability checkboxes have no
     * listener, so those two flags are cleared directly. The split checkbox is left unchanged.
     */
    public void setCheckboxDefaults() {
		this.nodeSizeCheckbox.setSelected(false);
		this.scoreCheckbox.setSelected(false);
		this.riskCheckbox.setSelected(false);
		this.deviationCheckbox.setSelected(false);
		this.probCheckbox.setSelected(false);
		if (treeColl.isRegression()) {
        	treeColl.setDisplayDeviance(false);
        	treeColl.setDisplayProbs(false);
		}
    }
    
    private void expandButton_actionPerformed(ActionEvent e) {
        gui.expandAll();
    }
    
    private void pruneButton_actionPerformed(ActionEvent e) {
    }
    
    /**
     * Only the enabled state changes; the button's listener still checks the slider bounds on its
     * own.
     */
    public void enablePrevTreeButton(boolean flag) {
    	prevTreeButton.setEnabled(flag);
    }
    
    public void enableNextTreeButton(boolean flag) {
    	nextTreeButton.setEnabled(flag);
    }
    
    class SliderListener implements ChangeListener {
    	public void stateChanged(ChangeEvent e) {
    		// The source is cast to JSlider because this listener is registered only on
    		// treeSlider.
    		JSlider source = (JSlider)e.getSource();
    		int val = source.getValue();
    		// Each change event passes the new index, between 0 and the number of trees minus one,
    		// to the GUI, which shows that tree.
    		gui.viewTree(val);
    	}
    }
        
    /** This class handles all checkbox ItemEvents for the customize nodes panel. */
	class CheckBoxListener implements ItemListener {
	    public void itemStateChanged(ItemEvent e) {
	    	Object source = e.getItemSelectable();
	    	// Any change first sets the matching flag to true, and the second block sets it back
	    	// to false for a deselection, so after both blocks the flag equals the checkbox's new
	    	// state.
	    	if (source == splitCheckbox) {
	    		treeColl.setDisplaySplit(true);
	    	} else if (source == nodeSizeCheckbox) {
				treeColl.setDisplaySize(true);
	    	} else if (source == scoreCheckbox) {
				treeColl.setDisplayScore(true);
	    	} else if (source == probCheckbox) {
	    		treeColl.setDisplayProbs(true);
	    	} else if (source == deviationCheckbox) {
	    		treeColl.setDisplayDeviance(true);
	    	} else if (source == riskCheckbox) {
				treeColl.setDisplayRisk(true);
	    	}	    	
	    	// Only DESELECTED events reach this block; a SELECTED event keeps the true value
	    	// written above.
	    	if (e.getStateChange() == ItemEvent.DESELECTED) {
	    		if (source == splitCheckbox) {
	    			treeColl.setDisplaySplit(false);
	    		} else if (source == nodeSizeCheckbox) {
	    			treeColl.setDisplaySize(false);
	    		} else if (source == scoreCheckbox) {
					treeColl.setDisplayScore(false);
	    		} else if (source == probCheckbox) {
		    		treeColl.setDisplayProbs(false);
	    		} else if (source == deviationCheckbox) {
		    		treeColl.setDisplayDeviance(false);
	    		} else if (source == riskCheckbox) {
	    			treeColl.setDisplayRisk(false);
	    		}
	    	} 
	    	// The JTree is refreshed after every checkbox change so its nodes are drawn again with
	    	// the new display flags.
	    	gui.getJTree().updateUI();
	    }
	}
	
	/**
	 * Each list value must be a ClassificationRegressionTreeIcon, because the renderer casts it to
	 * take both the row text and the picture from it.
	 */
	private class Renderer extends JLabel implements ListCellRenderer {
		public Renderer() {
			// The label is made opaque so the background colours set below are actually painted; a
			// plain JLabel leaves its background unpainted.
			setOpaque(true);
		}
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// Selected rows take the list's selection colours, set earlier to white on black;
			// other rows take the list's own colours.
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			}
			else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}
			ClassificationRegressionTreeIcon icon = (ClassificationRegressionTreeIcon) value;
			setText(icon.getDescription());
			setFont(ClassificationTreeGUI.labelFont);
			setIcon(icon);
			// The same label instance is reconfigured and returned for every row, which is how
			// Swing list renderers avoid making one component per cell.
			return this;
		}
	}
}
