/*
 * Opens gain, lift and ROC charts from the assessment cache that
 * ClassificationAssessmentEngineNode writes, and opens the model evaluation dialog for its
 * settings. showView reads that cache through the engine and drops the numBins entry and any empty
 * inputs. It then replaces each remaining key with a display name and turns each input's per-bin
 * counts into cumulative percentages, starting from the highest-score bin. The curves go to
 * LiftChartBuilder for the chart window.
 */
package com.dorvilix.miner;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Frame;
import java.util.Vector;

import org.w3c.dom.Element;

public class ClassificationAssessmentNodeModel extends ActivityNodeModel {

  public ClassificationAssessmentNodeModel(Element elt) {
    super(elt);
  }

  public ClassificationAssessmentNodeModel(XTNetwork.NodeInfo elt) {
    super(elt);
  }
  /* (non-Javadoc)

   * @see com.dorvilix.miner.NodeModel#showPropertiesDialog(boolean)
   */
  public void showPropertiesDialog(boolean modality) {
    NodeDialog dialog = ModelEvaluationDialog.getInstance();
    dialog.setModal(modality);
    dialog.show(this);    
  }
  /* (non-Javadoc)
   * @see com.dorvilix.miner.NodeModel#showView(java.awt.Frame)
   */
  public void showView(Frame frame) {

   

    try {
      XTProps props = (XTProps) sendMessageToEngine("getNodeCacheXTProps", 
          new Object[] {ClassificationAssessmentEngineNode.ASSESSMENT_NODE_CACHE});
      // Top-level keys are the #n input keys plus numBins, which is removed so only inputs remain.
      Vector inputs = props.getFirstLevelProperties();
      inputs.remove(ClassificationAssessmentEngineNode.NUM_BINS_ATTRIBUTE_TAG);
      int numBins = props.getInt(
          ClassificationAssessmentEngineNode.NUM_BINS_ATTRIBUTE_TAG, 0);
      double [] cumSumTot;
      double [] cumSumPos;
      long totalCount = 0L;
      long totalPositive = 0L;
      long difference = totalCount - totalPositive;
      double [] [] xCumGain;
      double [] [] yCumGain;
      double [] [] yLift;
      double [] [] xROC;
      int numInputs = inputs.size();
      int emptyInputs = 0;
      // Walks backwards so that removing an entry does not shift entries still to visit; inputs
      // stored as empty by the engine have no sub-properties.
      for (int i = numInputs - 1; i>= 0; i--)
      {
        String inputKey = (String) inputs.get(i);
        if (props.getSubProperties(inputKey).size() == 0) 
        {
          emptyInputs++;
          inputs.remove(inputKey);
        }
      }
      numInputs-=emptyInputs;
      xCumGain = new double [numInputs][numBins];
      yCumGain = new double[numInputs][numBins];
      yLift = new double[numInputs][numBins];
      xROC = new double[numInputs][numBins];
      cumSumTot = new double[numBins];
      cumSumPos = new double[numBins];
      String [] countsPath = 
        new String []
                     {
          "",
          ClassificationAssessmentEngineNode.TOTAL_COUNT_SUM_ATTRIBUTE_TAG,
          ""
                     };
      String [] sumsPath =
        new String [] {
          "",
          ClassificationAssessmentEngineNode.TITLE_ATTRIBUTE_TAG
      };
      // countsPath holds key, count kind and bin number; sumsPath holds key and setting name.
      for (int i = 0; i < numInputs; i++) {
        if (numBins == 0)
          continue;
        sumsPath[0] = countsPath[0] = (String)inputs.get(i);
        sumsPath[1] = ClassificationAssessmentEngineNode.TITLE_ATTRIBUTE_TAG;
        String inputName = props.getValue(sumsPath, "Input #"+Integer.toString(i));
        // A key without the # prefix is read as a node id, and that node's label replaces the
        // stored title; if no such node is found, the input keeps its key as label and its curves
        // stay zero.
        if (!sumsPath[0].startsWith(ClassificationAssessmentEngineNode.INPUT_PREFIX_TAG))
        {
          BaseNodeArea area =
            getDocument().findFlatNodeByID(Integer.parseInt(sumsPath[0]));
          if(area == null)
            continue;
          inputName = ((ActivityNodeArea)area).getNodeModel().getLabelText();
        }
        // The chart uses this input list as its series names.
        inputs.set(i, inputName);
        sumsPath[1] = ClassificationAssessmentEngineNode.TOTAL_COUNT_SUM_ATTRIBUTE_TAG;
        totalCount =
          (long) props.getDouble(sumsPath, 0);
        sumsPath[1] = ClassificationAssessmentEngineNode.POSITIVE_COUNT_SUM_ATTRIBUTE_TAG;
        totalPositive =
          (long) props.getDouble(sumsPath, 0);
        difference = totalCount - totalPositive;
        double prevCumSumTotal = 0.0;
        double prevCumSumPos = 0.0;
        double totCount;
        double posCount;
        
        // j counts from the top bin down, so j=0 is the bin of highest probabilities and the
        // curves accumulate from the best-scored rows.
        for (int j = 0, binNum = numBins-1; j < numBins; j++, binNum--) {
          countsPath[2] = Integer.toString(binNum);
          countsPath[1] = ClassificationAssessmentEngineNode.TOTAL_COUNT_ATTRIBUTE_TAG;
          totCount = props.getDouble(countsPath, 0);
          countsPath[1] = ClassificationAssessmentEngineNode.POSITIVE_COUNT_ATTRIBUTE_TAG;
          posCount = props.getDouble(countsPath, 0);
          cumSumPos[j] = prevCumSumPos + posCount;
          cumSumTot[j] = prevCumSumTotal + totCount;
          prevCumSumPos = cumSumPos[j];
          prevCumSumTotal = cumSumTot[j];
          // With 200 rows, 50 positives and 150 negatives, after bins holding 20 rows of which 15
          // are positive, xCumGain is 10, yCumGain 30 and lift 3, and xROC is 5/150*100, about
          // 3.33, the percent of negatives reached.
          xCumGain[i][j] = (cumSumTot[j] / totalCount) * 100.0;
          yCumGain[i][j] = (cumSumPos[j] / totalPositive) * 100.0;
          yLift[i][j] = yCumGain[i][j] / xCumGain[i][j];
          xROC[i][j] = ((cumSumTot[j] - 
              cumSumPos[j]) / difference) * 100.0;
        }
      }
      Component comp = MinerApp.getMainFrame().getGlassPane();
      Cursor oldCursor = comp.getCursor();
      // Shows a wait cursor on the glass pane while the chart window is built, then restores the
      // old cursor and hides the pane.
      comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
      comp.setVisible(true);
      LiftChartBuilder liftChartBuilder =
        new LiftChartBuilder(inputs, xCumGain, yCumGain, yLift, xROC);
      MinerLiftChartGUI lcf = new MinerLiftChartGUI(liftChartBuilder);
      lcf.setLocation(MinerApp.getNextWindowLocation());
      lcf.setTitle(this.getLabelText());
      lcf.show();
      comp.setCursor(oldCursor);
      comp.setVisible(false);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
