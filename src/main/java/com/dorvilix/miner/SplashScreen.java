package com.dorvilix.miner;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;

/**
 *
 * Displays splash screen during initialization of Insightful Miner
 *
 */
public class SplashScreen extends JPanel {
    private Image image;
    private Point origin = new Point(0,0);
    private boolean m_loaded = false;
    public static final int WIDTH = 500;
    public static final int HEIGHT = 330;

    public SplashScreen() {
        super(true);
        loadImage(MinerApp.getSprimeHome() + "/splus/library/bigdata/images/splash.gif");
    }

    private void loadImage(String path)	{
        image = Toolkit.getDefaultToolkit().createImage(path);
        ImageObserver observer = new ImageObserver() {
            public boolean imageUpdate(Image img,
                                       int infoflags,
                                       int x, int y,
                                       int width, int height) {
                // m_loaded becomes true once the flags include ALLBITS, ERROR or ABORT; returning false
                // then stops further updates.
                m_loaded = (infoflags & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) != 0;
                return !m_loaded;
            }
        };

        // Loading is started at the fixed splash size of 500 by 330, which also serves as the
        // preferred size.
        Toolkit.getDefaultToolkit().prepareImage(image, WIDTH, HEIGHT, observer);
        try	{
            // Polls every 200 ms and blocks the calling thread until the image has fully loaded
            // or loading has failed.
            while (!m_loaded) {
                // not done yet
                Thread.sleep(200);
            }
        }
        catch (Exception e)	{
            // ignore - do nothing
        }
    }

    public Dimension getPreferredSize() {
        return new Dimension(WIDTH, HEIGHT);
    }

    public void paint(Graphics g) {
        g.drawImage(image, origin.x, origin.y, this);
    }

}
