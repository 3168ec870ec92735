package com.dorvilix.miner.tree.gui;

import com.dorvilix.miner.tree.model.TreeCollection;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/**
 * Score image icon for node.
**/

public class ClassificationRegressionTreeIcon implements Icon {
private String imageText = "";
    
    //used for determining the icon size
    private int radius = 10;
    private double scoreRatio = 0;
    private int width;
    /**
     * Initializers run in order, so height is 20 because radius is declared first; Java rejects
     * the reverse order as a forward reference.
     */
    private int height = 2 * radius;
    private double prob[];
    private boolean isRegression;
    
    
    private boolean contains_size_image = false;
    private boolean contains_score_image = false;
    
    
    private double diversityRatio = -1.0;
    private boolean for_legend = false;
    private double size_ratio = -1.0;
    private TreeCollection treeColl = null;
    
    /** Creates a ClassificationRegressionTreeIcon. */
    public ClassificationRegressionTreeIcon(TreeCollection tc,
											double[] nodeprob,
                                            double score_ratio,

                                            double record_ratio,
                                            double diversity_ratio,
                                            boolean containsSizeImage,
                                            boolean containsScoreImage,
                                            boolean containsDiversityImage,
                                            boolean forLegend,
                                            boolean is_regression) {
        treeColl = tc;
    	 // The array is copied, so later changes by the caller don't alter the drawing. A null
    	 // array leaves prob null, and then no score image can be drawn.
    	 if(nodeprob != null) {
               prob = new double[nodeprob.length]; 
        	   for (int i = 0; i < nodeprob.length; i++) {   
        		   prob[i] = nodeprob[i];
        	   }
           }
    	 isRegression = is_regression;
           if(is_regression)
           {
           	width = 2 * radius;
           	
           }
           else
           {
           	width = 20;
           }
        
           
        diversityRatio = diversity_ratio;
                      
        scoreRatio = score_ratio;
        
        size_ratio = record_ratio;
        contains_size_image = containsSizeImage;
        
        contains_score_image = containsScoreImage;
                        
        for_legend = forLegend;
    }   


	/**
	 * Returns the height for the icon.
	 *
	 * @return This icon's height.
	 */
	public int getIconHeight() {
		return height;
	}

	/**
	 * Sets the height for the icon.
	 *
	 * @param newHeight The value to set the icon's height.
	 */
	public void setIconHeight(int newHeight) {
		height = newHeight;
	}

	/**
	 * Decides how wide the icon should be. This value will vary according to
     * how many of the following components are being shown in the icon: size
     * image and score image.
	 *
	 * @return This icon's width.
	 */
	public int getIconWidth() {

        int w = 0;
        if(contains_size_image)
        {
            w++;
        }
        if(contains_score_image)
        {
            w++;
        }
       

        // Each shown image takes width plus a 2-pixel gap: both images at width 20 give 20*2 + 2*2
        // = 44, and none gives 0.
        return width*w + 2*w;
	}

    /**
	 * Draws the icon and any content (images, shapes, etc.).
	 *
	 * @param c Component the icon is painted on.
	 * @param g Standard graphics element.
	 * @param x x-coordinate.
	 * @param y y-coordinate.
	 */
	public void paintIcon(Component c, Graphics g, int x, int y) {
    
		int add_y = 10;
           if(for_legend)
        {
            if(contains_size_image) drawSizeImage(g, x, y, add_y, 0);
            if(contains_score_image) drawScoreImage(g, x, y, add_y);
            return;
        }
		if(contains_score_image){
			drawScoreImage(g, x, y, add_y);
            // drawRect spans width+1 pixels, so offset width+3 leaves a 2-pixel gap. The pair then
            // covers 44 pixels for width 20, matching getIconWidth.
            if(contains_size_image) drawSizeImage(g, x, y, add_y, width+3);
        }
        else if(contains_size_image) {
            drawSizeImage(g, x, y, add_y, 0);
        }

        
	}

    /**
     * Draws the score envelope for the node icon.
     * 
     * @param g Standard graphics element.
     * @param x The x-coordinate.
     * @param y The y-coordinate.
     * @param add_y To what value is the y-coordinate
     * 				incremented.
     */
    private void drawScoreImage(Graphics g, int x, int y, int add_y) {
        if(isRegression) {
        	g.setColor(ColorBroker.getColor("regressionScoreColor"));
        	g.drawRect(x, y+2, width, height-4);
        	// prob[0] is the filled fraction: 0.5 with width 20 fills 10 pixels.
        	g.fillRect(x, y+2, (int)(prob[0]*width), height-4);
        }
        else {
        	double xstart = x;
        	int distance = 0;
        	int i = 0;
        	// Without proportions only the largest class is drawn, in its color. Ties keep the
        	// lowest index, and all zeros fill nothing.
        	if (!treeColl.getShowProportions()) {
        		double max = 0;
        		int max_index = 0;
            	for (i = 0; i < prob.length; i++) {
            		if (max < prob[i]) {
            			max = prob[i];
            			max_index = i;
            		}
            	}
            	g.setColor(ColorBroker.getScoreColor(max_index));
            	distance = (int) (max*width); 
            	g.fillRect((int)xstart+1, y+3, distance, height-5);
        	}
        	else {
        		for (i = 0; i < prob.length; i++) {
	        		g.setColor(ColorBroker.getScoreColor(i));
	        		distance = (int) (prob[i]*width);
	        		// Each class gets at least 1 pixel so tiny probabilities stay visible.
	        		if(distance==0) { 
						distance = 1;
					}
					// The last segment stretches to the right edge, absorbing truncation: 0.3,
					// 0.3, 0.4 at width 20 gives 6, 6 and 8.
					if (i == prob.length-1) {
						distance = x + width - (int)xstart;
					}
					
					if(xstart < x+width) {	//then we haven't filled the whole rectangle
						g.fillRect((int)xstart + 1, y+3, distance, height - 5);
						// Advances by the unrounded share so truncation doesn't accumulate;
						// segments starting at or past the edge are skipped.
						xstart += prob[i]*width;
					}
				}
        	}
			//border is drawn after everything else,
			//otherwise it gets overwritten
			g.setColor(Color.black);
			g.drawRect(x, y+2, width, height-4);
        }
    }

    /**
     * Draws the bar showing the node's record ratio.
     */
    private void drawSizeImage(Graphics g, int x, int y, int add_y, int offset) {
        
        g.setColor(ColorBroker.getColor("sizeImageColor"));
        g.drawRect(offset + x, y + 4, width, height - 8);
        
        // size_ratio is a fraction of width: 0.25 gives 5 pixels. Anything under 2 pixels,
        // including a ratio of -1, draws 2.
        int distance = (int)(size_ratio*(width));
        if(distance < 2) {
          distance = 2;
        }
        g.fillRect(offset + x, y + 4, distance, height - 8);    

       
    }


	/**
     * Returns the imageText string.
     * 
     * @return the imageText
     */
    public String getDescription() {
        return imageText;
    }

    /**
     * Sets the imageText string.
     * 
     * @param text To what value to set the image's text.
     */
    public void setDescription(String text) {
        this.imageText = text;
    }
    

}
