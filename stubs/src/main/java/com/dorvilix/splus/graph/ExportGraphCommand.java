/*
 * Stand-in for the statistics engine client's graph export command
 * (com.dorvilix.splus.graph.ExportGraphCommand; extended by the program's
 * com.dorvilix.miner.graph.ExportGraphCommand). Asks for a file in an ExportGraphDialog, lets
 * doGraphics2DWork draw the image and writes it as JPEG, TIFF, PNG, PNM or BMP; SPJ writes the
 * canvases as XML (com.dorvilix.gdevice.XML).
 */
package com.dorvilix.splus.graph;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import com.dorvilix.gdevice.SCanvas;
import com.dorvilix.gdevice.XML;

public class ExportGraphCommand {
    public static final int JPEG = 0;
    public static final int TIFF = 1;
    public static final int PNG = 2;
    public static final int PNM = 3;
    public static final int BMP = 4;
    public static final int SPJ = 5;

    static final String[] TYPE_NAMES = { "JPEG", "TIFF", "PNG", "PNM", "BMP", "SPJ" };
    static final String[] EXTENSIONS = { "jpg", "tif", "png", "pnm", "bmp", "spj" };
    private static final String[] IMAGEIO_FORMATS = { "jpg", "tiff", "png", null, "bmp", null };
    private static final Dimension DEFAULT_SIZE = new Dimension(520, 390);

    private Frame m_parent;
    private SCanvas m_canvas;
    private CanvasTabbedPane m_canvasPane;
    private String m_imageFilename;
    private int m_imageType = JPEG;
    private int m_width;
    private int m_height;

    public ExportGraphCommand() {
    }

    public ExportGraphCommand(Frame parent) {
        m_parent = parent;
    }

    public ExportGraphCommand(Frame parent, CanvasTabbedPane canvasPane) {
        m_parent = parent;
        m_canvasPane = canvasPane;
    }

    public ExportGraphCommand(Frame parent, SCanvas canvas) {
        m_parent = parent;
        m_canvas = canvas;
    }

    /** Asks for the file, then writes it. */
    public void doExecute() {
        if (showExportGraphDialog()) {
            writeBitmapFile();
        }
    }

    protected boolean showExportGraphDialog() {
        ExportGraphDialog dlg = new ExportGraphDialog(this, getParentFrame());
        dlg.show();
        return dlg.m_ok;
    }

    public Frame getParentFrame() {
        return m_parent;
    }

    public SCanvas getCanvas() {
        return m_canvasPane != null ? m_canvasPane.getCanvas() : m_canvas;
    }

    /** Whether the canvases can be written as SPJ (XML); they can. */
    public boolean canEncodeSPJ() {
        return true;
    }

    public String getImageFilename() {
        return m_imageFilename;
    }

    /** Sets the file; a known extension (jpg, jpeg, tif, tiff, png, pnm, bmp, spj) sets the type too. */
    public void setImageFilename(String fileName) {
        m_imageFilename = fileName;
        int type = typeOfFile(fileName);
        if (type >= 0) m_imageType = type;
    }

    public int getImageType() {
        return m_imageType;
    }

    void setImageType(int type) {
        m_imageType = type;
    }

    /**
     * Takes the export settings from properties: "filename", "type" (JPEG, TIFF, PNG, PNM, BMP or
     * SPJ), "width" and "height" (pixels).
     */
    public void loadProperties(Properties props) {
        String type = props.getProperty("type");
        if (type != null) {
            for (int i = 0; i < TYPE_NAMES.length; i++) {
                if (TYPE_NAMES[i].equalsIgnoreCase(type.trim())) m_imageType = i;
            }
        }
        String fileName = props.getProperty("filename");
        if (fileName != null) setImageFilename(fileName);
        m_width = Integer.parseInt(props.getProperty("width", "0").trim());
        m_height = Integer.parseInt(props.getProperty("height", "0").trim());
    }

    protected int getImageWidth() {
        return m_width > 0 ? m_width : canvasSize().width;
    }

    protected int getImageHeight() {
        return m_height > 0 ? m_height : canvasSize().height;
    }

    private Dimension canvasSize() {
        SCanvas canvas = getCanvas();
        if (canvas != null) {
            if (canvas.getWidth() > 0 && canvas.getHeight() > 0) return canvas.getSize();
            Dimension user = canvas.getUserSize();
            if (user.width > 0 && user.height > 0) return user;
        }
        return DEFAULT_SIZE;
    }

    /** Draws the canvas centred at its best fit on its background. */
    protected void doGraphics2DWork(Graphics2D g, int nFullWidth, int nFullHeight) {
        SCanvas canvas = getCanvas();
        if (canvas == null) return;
        Dimension bestSize = canvas.getBestFitSize(new Dimension(nFullWidth, nFullHeight));
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        try {
            g.setColor(canvas.getBackgroundColor());
            g.fillRect(0, 0, nFullWidth, nFullHeight);
            g.translate((nFullWidth - bestSize.width) / 2, (nFullHeight - bestSize.height) / 2);
            canvas.setSize(bestSize.width, bestSize.height);
            canvas.paint(g);
        } finally {
            canvas.setSize(width, height);
        }
    }

    /** Writes the image file, or the canvas as SPJ; a missing file name writes nothing. */
    public void writeBitmapFile() {
        if (m_imageFilename == null || m_imageFilename.length() < 1) return;
        if (m_imageType == SPJ) {
            Vector canvases = new Vector();
            if (getCanvas() != null) canvases.addElement(getCanvas());
            writeMultiCanvas(canvases);
            return;
        }
        try {
            int width = Math.max(1, getImageWidth());
            int height = Math.max(1, getImageHeight());
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            try {
                doGraphics2DWork(g, width, height);
            } finally {
                g.dispose();
            }
            writeImage(image, new File(m_imageFilename));
        } catch (Exception e) {
            handleError("Export Graph", "Could not write " + m_imageFilename + ":\n" + e.getMessage());
        }
    }

    /** Writes the canvases to the file as SPJ (XML). */
    public void writeMultiCanvas(Vector canvases) {
        if (m_imageFilename == null || m_imageFilename.length() < 1) return;
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(m_imageFilename), "UTF-8"));
            try {
                XML.writeCanvasVector(out, canvases);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            handleError("Export Graph", "Could not write " + m_imageFilename + ":\n" + e.getMessage());
        }
    }

    protected void handleError(String title, String message) {
        JOptionPane.showMessageDialog(getParentFrame(), message, title, JOptionPane.ERROR_MESSAGE);
    }

    private void writeImage(BufferedImage image, File file) throws IOException {
        if (m_imageType == PNM) {
            writePNM(image, file);
            return;
        }
        String format = IMAGEIO_FORMATS[m_imageType];
        if (!ImageIO.write(image, format, file)) {
            throw new IOException("no writer for " + TYPE_NAMES[m_imageType] + " images");
        }
    }

    /** Binary portable pixmap (P6). */
    private static void writePNM(BufferedImage image, File file) throws IOException {
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            out.write(("P6\n" + image.getWidth() + " " + image.getHeight() + "\n255\n").getBytes("US-ASCII"));
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int rgb = image.getRGB(x, y);
                    out.write((rgb >> 16) & 0xff);
                    out.write((rgb >> 8) & 0xff);
                    out.write(rgb & 0xff);
                }
            }
        } finally {
            out.close();
        }
    }

    static int typeOfFile(String fileName) {
        if (fileName == null) return -1;
        String name = fileName.toLowerCase();
        if (name.endsWith(".jpeg")) return JPEG;
        if (name.endsWith(".tiff")) return TIFF;
        for (int i = 0; i < EXTENSIONS.length; i++) {
            if (name.endsWith("." + EXTENSIONS[i])) return i;
        }
        return -1;
    }
}
