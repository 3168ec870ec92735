package com.dorvilix.miner.graphdlg.controls;

import com.dorvilix.gdevice.ColorScheme;
import com.dorvilix.gdevice.SCanvas;
import com.dorvilix.splus.SplusCanvasHandler;
import com.dorvilix.splus.SplusOptionsManager;
import com.dorvilix.splus.SplusSystem;
import com.dorvilix.splus.graph.GraphColorsDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.SystemColor;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * MinerColorControl is a combination box showing colors available in
 * a ColorScheme.  Colors are displayed to the left of a
 * text style name. The first style is the background color, then
 * subsequent are colors 1-16 in the color scheme.
 *
 * <p>This control is special purpose to display colors, hence it
 * displays a fixed set of color styles rather than a set of strings.
 * Therefore, it overrides the standard getOptionList() and
 * setOptionList() methods to do nothing (getOptionList() returns an
 * empty array).
 *
 * <p>Internally this control uses an array of Icons to display
 * colors to the left of the color names.
 */
public class MinerColorControl extends MinerComboBox implements MinerControlMethods
{
    /*-----------------------------------------------------------------------
     Constants
    -----------------------------------------------------------------------*/
   private static final String[] styleList={"Background",
                                   "Color 1", "Color 2",  "Color 3",
                                   "Color 4", "Color 5",  "Color 6",
                                   "Color 7", "Color 8",  "Color 9",
                                   "Color 10","Color 11", "Color 12",
                                   "Color 13","Color 14", "Color 15",
                                   "Color 16"};

    /*-----------------------------------------------------------------------
     Attributes shared among objects
    -----------------------------------------------------------------------*/
    private static final int iconHeight= System.getProperty (
                                         "os.name", "").toLowerCase().indexOf(
                                         "windows") > -1?
                                         MinerControlMetrics.getLabelDimension().height - 6 :
                                         MinerControlMetrics.getLabelDimension().height - 8;


    /*-----------------------------------------------------------------------
     Attributes specific to this object
    -----------------------------------------------------------------------*/
   private ColorScheme colorScheme = new ColorScheme();

   private LocalIcon[] iconList=null;

    /*-----------------------------------------------------------------------
     Constructors
    -----------------------------------------------------------------------*/
    public MinerColorControl()
    {
        // bind the list of colors to control
        super("Color",'C', new String[0]);

        // set the list
        super.setOptionList(styleList);

        setEditable(false);

        // Starts on Color 1 rather than Background.
        comboBox.setSelectedIndex(1);

        // set the initial color scheme and color
        // check if new graph or not
        boolean newGraph = false;
        // An empty option counts as a new graph, as do T and TRUE; other casings such as "true" do
        // not.
        String newGraphOption =
                SplusOptionsManager.getOption("new.graphsheet");
        if (newGraphOption.equals("") ||
            newGraphOption.equals("T") ||
            newGraphOption.equals("TRUE"))
        {
            newGraph = true;
        }
        if (newGraph)
        {
            // New graphs use the dialog's default scheme; otherwise the current device canvas
            // scheme is used.
            colorScheme = GraphColorsDialog.getDefaultColorScheme();
        }
        else
        {
            // get the canvas handler
            SplusCanvasHandler handler=SplusSystem.getCanvasHandler();
            // With no canvas handler, the scheme built at field initialisation is kept.
            if (handler!=null)
            {
                SCanvas canvas=handler.getCurrentDeviceCanvas();
                if (canvas!=null)
                {
                    colorScheme=canvas.getColorScheme();
                }
                else
                {
                    colorScheme=new ColorScheme();
                }//end else
            }//end if
        }//end else

        //set up the icons
        if (iconList==null)
        {
            // One icon per style, so icon index equals style index and color number, with 0 as the
            // background.
            iconList=new LocalIcon[styleList.length];
            for (int i=0;i<iconList.length;i++)
            {
                iconList[i]=new LocalIcon(i);
            }
        }//end iconList construction

        // set up the cell renderer
        comboBox.setRenderer(new LocalCellRenderer());

    }//end constructor

    //-----------------------------------------------------------------------
    // MinerControlMethods  (overridden)
    //-----------------------------------------------------------------------

   /**
    * getValue() returns the current style number, where 0 is
    * the background.
    */
   public synchronized String getValue()
   {
       // Returns "" when nothing is selected, otherwise the style index as a decimal string such
       // as "3".
       int index = -1;
       try
       {
           index = comboBox.getSelectedIndex();
       }
       catch (NullPointerException npe)
       {
           // Do nothing - should be caught in if statement below
       }

       String value;

       if (index == -1)
       {
           value = "";
       }
       else
       {
           value = Integer.toString(index);
       }

       return value;
   }//end getValue()

   /**
    * setValue() selects the style whose number is given as a string,
    * where 0 is the background. Values that are not numbers are ignored.
    */
   public synchronized void setValue(String value)
   {
       int index = -1;
       try
       {
           // A null or non-numeric value leaves index at -1 and the selection unchanged; an
           // out-of-range number reaches setSelectedIndex unchecked.
           index = Integer.valueOf(value).intValue();
       }
       catch (NumberFormatException nef)
       {
           // Do nothing - should be caught in if statement below
       }

       if (index != -1)
       {
           comboBox.setSelectedIndex(index);
       }
   }

   /**
    * getOptionList() returns an empty array, since the list of color
    * options is internal to this control.
    */
   public synchronized String[] getOptionList()
   {
       // Returns an empty array, not null, unlike MinerCheckBox.
       return new String[0];
   }


   /**
    * Since the list of color options is internal to this control,
    * the setOptionList function does nothing.
    */
   public synchronized void setOptionList(String[] listData){}



   //-----------------------------------------------------------------------
   // Internal class for icons
   //-----------------------------------------------------------------------
   private class LocalIcon implements Icon
   {
       /*-----------------------------------------------------------------------
         Attributes specific to this object
        -----------------------------------------------------------------------*/
       private int colorNumber;

       /*-----------------------------------------------------------------------
        Constructor
       -----------------------------------------------------------------------*/
       public LocalIcon(int colorNumber)
       {
           this.colorNumber=colorNumber;
       }

       /*-----------------------------------------------------------------------
        Icon methods
      -----------------------------------------------------------------------*/
      public int getIconHeight()
      {
          return iconHeight;
      }

      /**
       * The icons are square, iconHeight on each side.
       */
      public int getIconWidth()
      {
          return iconHeight;
      }

      public void paintIcon(Component c,Graphics g, int x,int y)
      {
          // get the color
          Color col=(colorNumber==0)?
                    colorScheme.getBackgroundColor():
                    colorScheme.getPaletteColor(colorNumber);

          // fill the color square
          g.setColor(col);
          // The fill is inset 3 pixels and the border 2, so the border wraps the fill with one
          // pixel to spare, e.g. iconHeight 16 gives a 10-pixel fill inside an 11-pixel outline.
          g.fillRect(3,3,iconHeight-6,iconHeight-6);

          // draw the border
          g.setColor(SystemColor.windowBorder);
          g.drawRect(2,2,iconHeight-5,iconHeight-5);
      }

   }//end LocalIcon

   //-----------------------------------------------------------------------
   // Internal class for cell renderer
   //-----------------------------------------------------------------------
   private class LocalCellRenderer extends JLabel implements ListCellRenderer
   {

     /*-----------------------------------------------------------------------
      Constructor
     -----------------------------------------------------------------------*/
      public LocalCellRenderer()
      {
          // Opaque so the selection background set below is actually painted.
          setOpaque(true);
      }

     /*-----------------------------------------------------------------------
      ListCellRenderer methods
     -----------------------------------------------------------------------*/
      public Component getListCellRendererComponent(JList list,
                                                    Object value,
                                                    int    index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus)
      {
          int whichIndex=index;
          if (whichIndex==-1)
          {
              // Index -1 means the closed combo's display area, which shows the selected style, or
              // style 0 if none is selected.
              whichIndex=Math.max(comboBox.getSelectedIndex(),0);
          }//end if

          // Larger indexes keep whatever text and icon the reused label last held.
          if (whichIndex<styleList.length)
          {
              setText(styleList[whichIndex]);
              setIcon(iconList[whichIndex]);
          }//end if

          // if selected, highlight selected item
          if (isSelected)
          {
              setBackground(list.getSelectionBackground());
              setForeground(list.getSelectionForeground());
          }
          else
          {
              setBackground(list.getBackground());
              setForeground(list.getForeground());
          }

          // return the completed component
          return this;
      }//end getListCellRendererComponent()

   }//end LocalCellRenderer

}//end class
