/*
 * Loads named color settings from a text file in the settings directory into a shared table, and
 * turns each entry into a java.awt.Color on request. The single instance is built during class
 * initialization. Its constructor reads the file, and if reading fails it rewrites the file with
 * built-in defaults and reads it again. Each setting line holds a key followed by either a Color
 * field name with an optional method suffix, or an opening parenthesis and three red, green and
 * blue numbers. getColor parses an entry on every call, and the score, series and neural-net
 * helpers either look up fixed keys or compute colors arithmetically.
 */
package com.dorvilix.miner.tree.gui;

import com.dorvilix.miner.AcceleratorOptionPane;
import com.dorvilix.miner.MinerApp;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

public class ColorBroker {
    /** hashtable of the color settings */
    private static Hashtable colors = null;
    /** default color for a color setting that is unknown */
    private static Color defaultColor = Color.black;
    /** whether the color settings file has already been checked */
    boolean alreadyChecked = false;
    /** the name of the file where color settings are located */
    private static String filename = "ColorSettings.txt";
    /** the settings directory containing the color settings file */
    private static String path = MinerApp.getSettingsDir();
    /** the complete file system path to the color settings file */
    private static String filestring = path + "/" + filename;
    /**
     * Static initializers run in textual order, so this call happens after path and filestring are
     * set. Declared above them, the constructor would read while filestring is still null.
     */
    private static ColorBroker instance = ColorBroker.getInstance();

    /**
     * Each new instance re-reads the file and replaces the shared table, so creating another
     * instance reloads settings for every caller.
     */
    public ColorBroker() { 
        readSettings();
    }


    /**
     * Any failure on the first read, whether the file is missing or a read error occurs,
     * rewrites the file with defaults and reads it again. This overwrites a user's
     * edited file. If the second attempt also fails, a dialog is shown and the table may stay null
     * or be partly filled.
     */
    private void readSettings() {
        try {
            readColorSettingsFile();
        } catch (Exception e) {
            try {
                createDefaultColorSettingsFile();
                readColorSettingsFile();
            } catch (Exception ee) {
                ee.printStackTrace();
                AcceleratorOptionPane.showOKDialog(null, MinerApp.getText("ColorBroker_message_createColorSettings"), MinerApp.getText("ColorBroker_message_colorSettings"), JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * The static field is initialized by calling this method, so the creating branch runs during
     * class initialization and later calls return that same object.
     */
    public static ColorBroker getInstance() {
        if (instance == null)
            instance = new ColorBroker();

        return instance;
    }


    /**
     * Splits each line on spaces. A line whose first token is exactly # is a comment. On other
     * lines the second token is the value, and anything after it is ignored unless the value is (.
     * A missing file or a read error becomes a plain Exception, which readSettings takes as the
     * signal to write defaults. Values are not checked here; a bad number or an unknown name shows
     * up only when getColor parses it.
     */
    private static void readColorSettingsFile() throws Exception {
        FileReader fr = null;
        BufferedReader br = null;
        String line = "";

        try {
            fr = new FileReader(filestring);
        } catch (FileNotFoundException e) {
            throw new Exception("Can't find color settings file.");
        }

        //create input buffers
        br = new BufferedReader(fr, 4096);
        StringTokenizer st = null;
        String key = "";
        String val = "";
        // The table is created before any line is read, so a read that fails midway leaves the
        // shared table partly filled rather than unchanged.
        colors = new Hashtable();
        String red = "";
        String green = "";
        String blue = "";

        try {
            while ((line = br.readLine()) != null) {
                st = new StringTokenizer(line, " ");
                // nextToken never returns null. Blank lines and lines too short to hold a setting
                // are skipped before it is called. The null checks below never fire.
                if (st.countTokens() < 2)
                    continue;
                key = st.nextToken();
                if (key == null)
                    throw new Exception("Syntax error in color settings file.");
                // A # after a value, as in ( 95 158 160 ) #cadet blue, is never read, because
                // parsing stops after the value or the three numbers.
                if (!"#".equals(key)) {
                    val = st.nextToken();
                    if (val == null)
                        throw new Exception("Syntax error in color settings file.");
                    //an opening parenthesis starts a red green blue triple
                    if ("(".equals(val)) {
                        // A line with fewer than three tokens after ( is dropped silently. The
                        // closing parenthesis is never checked, so ( 255 235 255 )#light pink
                        // still yields three numbers.
                        if (st.countTokens() < 3)
                            continue;
                        //read red green blue values
                        red = st.nextToken();
                        green = st.nextToken();
                        blue = st.nextToken();
                        // Stored with single blanks, for example ( 255 209 143  ) becomes ( 255
                        // 209 143 ), which is the shape getColor tokenizes. A repeated key
                        // overwrites the earlier line.
                        colors.put(key, "( " + red + " " + green + " " + blue + " )");
                    } else {
                        // Only the value token is stored, so blue.brighter stays intact for
                        // getColor to split at the dot.
                        colors.put(key, val);
                    }
                }

            }
        } catch (IOException e) {
            throw new Exception("Error reading color settings file");
        }

        try {
            br.close();
        } catch (IOException e) {
            throw new Exception("Error closing buffer");
        }

        // fr was already closed through br, and closing an already closed stream has no effect.
        fr.close();
    }

    /**
     * Overwrites filestring with header lines followed by one setting per line. Each header line
     * starts with a # token, so the reader skips it, and a line holding only # has one token and
     * fails the length check. If the file cannot be opened, for example because the settings
     * directory does not exist, this throws an Exception naming the absolute path.
     */
    public static void createDefaultColorSettingsFile() throws Exception {
        File file = new File(filestring);
        String comment = "# This is the color settings file for classification and \n" +
            "# regression trees. Color settings can be customized by \n" +
            "# replacing the appropriate color with a different color. \n" +
            "# The following colors are supported, typed exactly as follows: \n" +
            "# black, red, blue, yellow, cyan, magenta, darkGray, lightGray, gray,\n" +
            "# green, pink, orange, and white. \n" +
            "# \n" +
            "# Any color can be made darker or lighter by adding \".darker\" or \".brighter\" . \n" +
            "# For example, dark blue is: blue.darker \n" +
            "# \n" +
            "# Custom colors can be specified by specifying exact red, green, and blue \n" +
            "# values as numbers between 0 and 255. For example: \n" +
            "# white is: ( 255 255 255 ) \n" +
            "# black is: ( 0 0 0 ) \n" +
            "# blue is: ( 0 0 255 ) \n" +
            "# red is: ( 255 0 0 ) \n" +
            "# green is: ( 0 255 0 ) \n" +
            "# Different shades can be created with different numbers. \n" +
            "# For examples see: http://colorchart.example/COLOR/1ColorSpecifier.html \n" +
            "# Be sure to type in ONLY one of the following: \n" +
            "#  -  a single color, like \"blue\" \n" +
            "#  -  a single color with an extension, like \"blue.brighter\" \n" +
            "#  -  exactly 3 color values in parentheses with white space before and after, like \"( 39 64 139 )\" \n" +
            "# Any mistakes will result in an unusable file. If the tree visualizer is unable \n" +
            "# to read in all the colors, you will be prompted to exit the program or \n" +
            "# re-edit this file. \n";

        // getColor looks these keys up by exact, case-sensitive name. Text after a triple, such as
        // #light pink, is ignored by the reader.
        String text =  "dendrogramBackgroundColor white\n" +
            "dendrogramSelectedColor red\n" +
            "treeSelectionColor red\n" +
            "treeBackgroundSelectionColor ( 255 235 255 ) #light pink \n" +
            "dendrogramLeafSelectionColor ( 255 235 255 )#light pink \n" +
            "treeBackgroundColor white\n" +
            "explanationColor ( 95 158 160 ) #cadet blue \n" +
            "jTreeShowLevelsColor ( 95 158 160 ) #cadet blue \n" +
            "nodeDetailsColor ( 16 78 139 ) #bluish \n" +
            "legendBackgroundColor white \n" +
            "legendLabelsColor black\n" +
            "legendTextColor black\n" +
            "regressionScoreColor blue\n" +
            "sizeImageColor ( 50 50 50 ) #bluish \n" +
            "scoreImageClass1 ( 255 128 0 ) #ochre \n" +
            "scoreImageClass2 ( 0 64 128 ) #dark blue \n" +
            "scoreImageClass3 ( 169 226 255 ) #light blue \n" +
            "scoreImageClass4 ( 0 128 0 ) #forest green \n" +
            "scoreImageClass5 ( 255 209 143 ) #gold \n" +
            "scoreImageClass6 ( 192 0 0 ) #red \n" +
            "scoreImageClass7 ( 255 255 195 ) #yellow \n" +
            "scoreImageClass8 ( 110 110 100 ) #gray \n" +
            "scoreImageClass9 ( 255 140 138 ) #light red \n" +
            "scoreImageClass10 ( 128 64 0 ) #brown \n" +
            "scoreImageClass11 ( 200 255 200 ) #light green \n" +
            "scoreImageClass12 ( 0 128 255 ) #royal blue \n" +
            "scoreImageClass13 ( 255 195 255 ) #light violet \n" +
            "scoreImageClass14 ( 128 0 64 ) #deep red \n" +
            "scoreImageClass15 ( 198 255 255 ) #light blue \n" +
            "scoreImageClass16 ( 0 0 0 ) #black \n" +
            "defaultScoreImage ( 255 211 155 ) #beige \n" +
            "chartSeries1 ( 0 128 255 ) #royal blue \n" +
            "chartSeries2 ( 192 0 0 ) #red \n" +
            "chartSeries3 ( 255 128 0 ) #ochre \n" +
            "chartSeries4 ( 0 128 0 ) #forest green \n" +
            "chartSeries5 ( 255 209 143  ) #gold \n" +
            "chartSeries6 ( 0 64 128 ) #dark blue \n" +
            "chartSeries7 ( 72 61 139 ) #purple \n" +
            "chartSeries8 ( 169 226 255 ) #light blue \n" +
            "chartSeries9 ( 160 82 45 ) #sienna \n" +
            "chartSeries10 ( 110 110 100 ) #gray \n" +
            "chartSeries11 ( 255 140 138 ) #light red \n" +
            "chartSeries12 ( 128 64 0 ) #brown \n" +
            "chartSeries13 ( 148 0 211 ) #dark violet \n" +
            "chartSeries14 ( 128 0 64 ) #deep red \n" +
            "chartSeries15 ( 255 20 147 ) #deep pink \n" +
            "chartSeries16 ( 0 0 0 ) #black \n" +
            "histogramColor ( 0 64 128 ) #blue \n" +
            "chartBackgroundColor ( 255 255 255 ) #white \n" +
            "chartLabelBackgroundColor ( 252 244 225 ) #linen \n" +
            "chartSelectionColor ( 124 252 0 ) #light green \n" +
            "chartBorderColor ( 220 220 220 ) #light grey \n" +
            "chartLabelConditionedByColor ( 140 110 90 ) #dark brown \n" +
            "statsTextColor ( 150 120 100 ) \n" +
            "chartLabelBorderColor ( 222 184 135 ) #burlywood \n" +
            "chartBoxplotOutlineColor ( 0 0 0 ) #black \n" +
            "liftChartBackgroundColor ( 255 255 255 ) #white \n" +
            "liftChartBorderColor ( 0 0 0 ) #black \n" +
            "liftChartReferenceLineColor ( 180 180 180 ) #light grey \n" +
            "liftChartMenuColor ( 252 244 225 ) #cornsilk \n" +
            "liftChartUpdateColor ( 0 128 255 ) #blue \n" +
            "liftChartLabelForegroundColor ( 140 110 90 ) #dark brown \n" +
            "liftChartLabelBackgroundColor ( 252 244 225 ) #cornsilk \n" +
            "neuralNetErrorGraphTrainingColor ( 0 128 255 ) #royal blue \n" +
            "neuralNetErrorGraphTestColor ( 128 0 64 ) #deep red \n" +
            "neuralNetworkRepresentationLineColor ( 110 110 100 ) #gray \n" +
            "neuralNetworkRepresentationWeightBackgroundColor ( 252 244 225 ) #linen \n" +
            "neuralNetworkRepresentationWeightColor black\n" +
            "neuralNetworkRepresentationBiasNodeColor ( 90 226 255 ) #light blue \n" +
            "neuralNetworkTextColor ( 95 158 160 ) #cadet blue \n" +
            "neuralNetworkRepresentationColor blue\n";

        try {
            FileWriter fw = new FileWriter(file);
            BufferedWriter bw = new BufferedWriter(fw, 4096);
            // Auto-flush applies only to println-style calls, so here it is close that pushes the
            // written text through the buffer to the file.
            PrintWriter pw = new PrintWriter(bw, true);
            pw.write(comment + text);
            pw.close();
        } catch(IOException e) {
            e.printStackTrace();
            throw new Exception("Error writing color settings file \"" + file.getAbsoluteFile() +"\"");
        }
    }

    /**
     * Takes a setting key, not a color name, and returns defaultColor for a key with no entry. A (
     * r g b ) entry is built directly: parseInt throws NumberFormatException on a non-number, and
     * the Color constructor throws IllegalArgumentException outside 0 to 255. Any other value is
     * split at the dot into a static field of Color and an optional method, so blue.darker gives
     * Color.blue.darker().
     */
    public static Color getColor(String color) {
        String col = (String) colors.get(color);

        if (col == null) return defaultColor;

        StringTokenizer st = new StringTokenizer(col, " ");
        String val = st.nextToken();

        if ("(".equals(val)) {
            int redval = Integer.parseInt(st.nextToken());
            int greenval =  Integer.parseInt(st.nextToken());
            int blueval =  Integer.parseInt(st.nextToken());

            return new Color(redval, greenval, blueval);
        }

        // Only the first two dot-separated parts are used, so blue.darker.darker applies darker
        // once.
        StringTokenizer st2 = new StringTokenizer(val, ".");
        String colorfield = st2.nextToken(); //the color field
        String changeColor = null;

        if (st2.countTokens() > 0)
            changeColor = st2.nextToken();

        Color result = null;

        try { //use reflection to create color object
            // get(null) reads the static field with exactly that name, so blue and BLUE both
            // resolve but Blue does not.
            result = (Color)Class.forName("java.awt.Color").getField(colorfield).get(null);

            // if changeColor is null, return the color
            if (changeColor == null)
                return result;

            //otherwise, invoke the function and return the changed color
            try {
                Method m = Class.forName("java.awt.Color").getMethod(changeColor);
                // getMethod finds only methods without arguments, and the result is cast to Color.
                // A missing method or a non-Color result, such as from getRGB, is caught below and
                // ends in defaultColor.
                result = (Color) m.invoke(result);

                return result;
            } catch (Exception nsme) { //no such method
                System.out.println("no such method: " + nsme.getMessage());
            }

        } catch (ClassNotFoundException cnfe) {
            System.out.println("color class not found: " + cnfe.getMessage());
        } catch (NoSuchFieldException nsfe) {
            System.out.println("no such field: " + nsfe.getMessage());
        } catch (IllegalAccessException iae) {
            System.out.println("illegal access: " + iae.getMessage());
        }

        // Reached when the suffix method failed or the field lookup threw one of the caught
        // exceptions.
        return defaultColor;
    }


    /**
     * Splits 0 to 255 into numBoxes integer steps. With numBoxes 5 the step is 51: leftToRight
     * index 2 gives (255, 102, 255), while the other direction gives (204, 255, 255) at index 0
     * and (0, 255, 255) at index 4. numBoxes 0 throws ArithmeticException, and above 255 the step
     * is 0, so every box gets the same color. In the second direction index must stay below
     * numBoxes, or red goes negative and Color throws.
     */
    public static Color getNeuralNetLegendColor(int index, int numBoxes, boolean leftToRight) {
        // if leftToRight, display color 0 through numBoxes for
        // values -1.0 to 0.0
        // else display color 0 through numBoxes for
        // values 1.0 to 0.0

        int increment = 255 / numBoxes;
        if (leftToRight)
            return new Color(255, index*increment, 255); //red purple
        else
            return new Color((numBoxes - (index+1)) * increment, 255, 255); //blue cyan
    }

    /**
     * Matches the color getNeuralNetLineColor returns for weights within 10% of zero or out of
     * range.
     */
    public static Color getNeuralNetLegendMiddleColor() {
        return new Color(235, 235, 255);
    }

    /**
     * Scales weight by maxval: positive weights run from white toward cyan, negative ones toward
     * magenta. With weight 0.5 and maxval 1.0 the ratio is 0.5 and the channel is 255 - 127 = 128,
     * giving (128, 255, 255); weight -0.5 gives (255, 128, 255). A ratio below 0.1 or above 1.0 in
     * magnitude gets the pale middle color, the latter with a printed warning. The hue follows the
     * sign of weight alone, so a negative maxval does not flip it.
     */
    public static Color getNeuralNetLineColor(double weight, double maxval) {
        double percentColor = weight / maxval;
        if (Math.abs(percentColor) > 1.0) {
            System.out.println("Warning: color out of range.");
            return new Color(235, 235, 255);
        }

        if (Math.abs(percentColor) < 0.1) {
            return new Color(235, 235, 255);
        }

        int color = 255 - (int) (255 * Math.abs(percentColor));
        if (weight >= 0.0) { //if positive weight
            return new Color(color, 255, 255);
        } else {
            return new Color(255, color, 255);
        }
    }

    /**
     * Maps ratio 0 to gray 200 and ratio 1 to black, so 0.25 gives (150, 150, 150). The cast
     * truncates toward zero. A ratio of 1.005 or more makes the shade negative, and one below
     * -0.275 pushes it past 255; either makes Color throw.
     */
    public static Color getColorShading(double ratio) {
        //set contiguous color
        int shade = (int) ((1.0 - ratio) * 200.0);
        return new Color(shade, shade, shade);
    }

    /**
     * Indexes 0 to 9 map to scoreImageClass1 through scoreImageClass10. Every other index,
     * negatives included, goes to the fixed table in getRandomColor.
     */
    public static Color getScoreColor(int i) {
        switch (i) {
        case 0:
            return getColor("scoreImageClass1");
        case 1:
            return getColor("scoreImageClass2");
        case 2:
            return getColor("scoreImageClass3");
        case 3:
            return getColor("scoreImageClass4");
        case 4:
            return getColor("scoreImageClass5");
        case 5:
            return getColor("scoreImageClass6");
        case 6:
            return getColor("scoreImageClass7");
        case 7:
            return getColor("scoreImageClass8");
        case 8:
            return getColor("scoreImageClass9");
        case 9:
            return getColor("scoreImageClass10");
        default:
            return getRandomColor(i);
        }
    }

    /**
     * Not random: each index from 0 through 110 always returns the same hard-coded triple, and
     * every other index returns the defaultScoreImage setting. getScoreColor passes only indexes
     * outside 0 to 9, and getSeriesColor only those outside 0 to 15.
     */
    private static Color getRandomColor(int i) {
        switch (i) {
        case 0:
            return new Color(161, 36, 93);
        case 1:
            return new Color(57, 253, 146);
        case 2:
            return new Color(157, 142, 193);
        case 3:
            return new Color(220, 150, 151);
        case 4:
            return new Color(98, 54, 189);
        case 5:
            return new Color(11, 155, 80);
        case 6:
            return new Color(171, 182, 160);
        case 7:
            return new Color(100, 3, 8);
        case 8:
            return new Color(64, 222, 123);
        case 9:
            return new Color(168, 201, 26);
        case 10:
            return new Color(165, 29, 145);
        case 11:
            return new Color(199, 146, 192);
        case 12:
            return new Color(145, 246, 251);
        case 13:
            return new Color(44, 135, 117);
        case 14:
            return new Color(242, 226, 15);
        case 15:
            return new Color(9, 183, 70);
        case 16:
            return new Color(175, 176, 59);
        case 17:
            return new Color(253, 177, 135);
        case 18:
            return new Color(85, 90, 247);
        case 19:
            return new Color(203, 132, 240);
        case 20:
            return new Color(24, 54, 49);
        case 21:
            return new Color(150, 131, 96);
        case 22:
            return new Color(183, 32, 141);
        case 23:
            return new Color(248, 111, 122);
        case 24:
            return new Color(113, 74, 196);
        case 25:
            return new Color(51, 59, 4);
        case 26:
            return new Color(136, 44, 178);
        case 27:
            return new Color(69, 26, 212);
        case 28:
            return new Color(232, 145, 240);
        case 29:
            return new Color(96, 37, 206);
        case 30:
            return new Color(117, 88, 36);
        case 31:
            return new Color(93, 164, 67);
        case 32:
            return new Color(154, 22, 98);
        case 33:
            return new Color(104, 10, 84);
        case 34:
            return new Color(132, 73, 129);
        case 35:
            return new Color(25, 12, 41);
        case 36:
            return new Color(29, 44, 211);
        case 37:
            return new Color(196, 71, 51);
        case 38:
            return new Color(66, 100, 200);
        case 39:
            return new Color(221, 67, 168);
        case 40:
            return new Color(196, 206, 186);
        case 41:
            return new Color(183, 146, 49);
        case 42:
            return new Color(80, 234, 59);
        case 43:
            return new Color(234, 15, 220);
        case 44:
            return new Color(25, 208, 246);
        case 45:
            return new Color(75, 174, 171);
        case 46:
            return new Color(235, 118, 78);
        case 47:
            return new Color(160, 228, 139);
        case 48:
            return new Color(173, 51, 108);
        case 49:
            return new Color(5, 162, 69);
        case 50:
            return new Color(187, 91, 214);
        case 51:
            return new Color(95, 180, 226);
        case 52:
            return new Color(2, 15, 27);
        case 53:
            return new Color(119, 160, 75);
        case 54:
            return new Color(36, 125, 216);
        case 55:
            return new Color(204, 102, 199);
        case 56:
            return new Color(51, 147, 193);
        case 57:
            return new Color(26, 142, 38);
        case 58:
            return new Color(140, 124, 104);
        case 59:
            return new Color(204, 190, 221);
        case 60:
            return new Color(23, 133, 76);
        case 61:
            return new Color(120, 51, 165);
        case 62:
            return new Color(44, 244, 152);
        case 63:
            return new Color(180, 182, 126);
        case 64:
            return new Color(9, 168, 68);
        case 65:
            return new Color(251, 70, 180);
        case 66:
            return new Color(220, 243, 10);
        case 67:
            return new Color(139, 212, 29);
        case 68:
            return new Color(220, 117, 248);
        case 69:
            return new Color(54, 8, 145);
        case 70:
            return new Color(192, 114, 129);
        case 71:
            return new Color(109, 138, 206);
        case 72:
            return new Color(160, 97, 161);
        case 73:
            return new Color(163, 201, 57);
        case 74:
            return new Color(20, 3, 24);
        case 75:
            return new Color(83, 237, 223);
        case 76:
            return new Color(70, 203, 145);
        case 77:
            return new Color(135, 159, 41);
        case 78:
            return new Color(64, 142, 220);
        case 79:
            return new Color(205, 202, 97);
        case 80:
            return new Color(48, 152, 157);
        case 81:
            return new Color(107, 166, 53);
        case 82:
            return new Color(16, 51, 47);
        case 83:
            return new Color(53, 212, 230);
        case 84:
            return new Color(76, 59, 20);
        case 85:
            return new Color(123, 130, 150);
        case 86:
            return new Color(85, 249, 251);
        case 87:
            return new Color(43, 236, 144);
        case 88:
            return new Color(203, 191, 30);
        case 89:
            return new Color(195, 110, 198);
        case 90:
            return new Color(98, 85, 223);
        case 91:
            return new Color(51, 155, 170);
        case 92:
            return new Color(168, 38, 33);
        case 93:
            return new Color(242, 204, 48);
        case 94:
            return new Color(148, 208, 101);
        case 95:
            return new Color(78, 126, 25);
        case 96:
            return new Color(244, 10, 129);
        case 97:
            return new Color(14, 82, 2);
        case 98:
            return new Color(201, 138, 8);
        case 99:
            return new Color(141, 243, 210);
        case 100:
            return new Color(148, 97, 120);
        case 101:
            return new Color(252, 247, 232);
        case 102:
            return new Color(216, 147, 48);
        case 103:
            return new Color(117, 145, 140);
        case 104:
            return new Color(30, 153, 198);
        case 105:
            return new Color(169, 91, 180);
        case 106:
            return new Color(47, 74, 53);
        case 107:
            return new Color(50, 166, 193);
        case 108:
            return new Color(206, 22, 248);
        case 109:
            return new Color(178, 232, 33);
        case 110:
            return new Color(92, 79, 143);
        default:
            // Every index above 110 or below 0 shares this one color.
            return getColor("defaultScoreImage");
        }
    }

    /**
     * Indexes 0 to 15 map to chartSeries1 through chartSeries16 from the settings file. Other
     * indexes continue into the same fixed table and defaultScoreImage fallback that score colors
     * use.
     */
    public static Color getSeriesColor(int i) {
        switch (i) {
        case 0:
            return getColor("chartSeries1");
        case 1:
            return getColor("chartSeries2");
        case 2:
            return getColor("chartSeries3");
        case 3:
            return getColor("chartSeries4");
        case 4:
            return getColor("chartSeries5");
        case 5:
            return getColor("chartSeries6");
        case 6:
            return getColor("chartSeries7");
        case 7:
            return getColor("chartSeries8");
        case 8:
            return getColor("chartSeries9");
        case 9:
            return getColor("chartSeries10");
        case 10:
            return getColor("chartSeries11");
        case 11:
            return getColor("chartSeries12");
        case 12:
            return getColor("chartSeries13");
        case 13:
            return getColor("chartSeries14");
        case 14:
            return getColor("chartSeries15");
        case 15:
            return getColor("chartSeries16");
        default:
            return getRandomColor(i);
        }
    }
}
