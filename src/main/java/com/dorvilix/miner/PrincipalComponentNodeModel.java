/*
 * Connects principal component nodes to the shared dialog, checks that their feature variables are
 * usable, and displays the fitted model as HTML.
 */
package com.dorvilix.miner;

import java.awt.Frame;
import java.util.Vector;

/**
 *  PrincipalComponentNodeModel manages aspects of the principal component models, such as the dialog box
 *  and displaying the results view.
 *
 */
public class PrincipalComponentNodeModel extends PredictableNodeModel
{
   /*
    *    Public methods
    */

	public void showPropertiesDialog(boolean modality)
	{
	     NodeDialog dialog = PrincipalComponentDialog.getInstance();
	     dialog.setModal(modality);
	     dialog.show(this);
	}

   public String getModelOutputType()
   {
      return "dimensionReduction";
   }

   public String getModelAlgorithm()
   {
      return "principleComponent";
   }


   /**
    * Valid only when at least one feature variable is set and, if the input is valid, each one
    * names a column in the input metadata. Exceptions while reading the metadata are ignored, so
    * only the count then decides.
    */
   public boolean isPropertiesValid()
   {
       XTProps props = getXTProps();
       Vector display = props.getSubProperties("featureVariables");

       try
       {
          if (isInputValid())
          {
             XTMetaData md = getInputMetaData(0);
             for (int i = display.size()-1; i>=0; i--)
             {
                 if (md.nameToOrdinal((String) display.get(i))==-1)
                    return false;
             }
          }
       }
       catch(Exception e)
       {
       }
       return(display.size()!=0);
   }


   /**
    * Renders the fitted model with the principal components stylesheet, and falls back to the
    * superclass view when no model is fitted. Errors are only printed.
    */
   public void showView(Frame frame)
   {
		try
		{
			XMLTree xt = getFittedModel();
			if (xt != null)
			{
				String htmlString = xt.getHtmlString(
					XMLTree.PRINCIPLE_COMPONENTS_XSL_FILE,
					getLabelText());
				new HtmlFrame(htmlString);
			}
			else super.showView(frame);
		}
		catch (Exception e) {e.printStackTrace();}
   }
}
