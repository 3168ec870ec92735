/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoImage, a picture drawn scaled into its
 * bounds. The image is loaded from a file name, a URL or an Image.
 */
package com.nwoods.jgo;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

public class JGoImage extends JGoObject
{
    private transient Image myImage;

    public JGoImage()
    {
    }

    public JGoImage(Point location, Dimension size)
    {
        super(new Rectangle(location, size));
    }

    public Image getImage()
    {
        return myImage;
    }

    /** Loads the image from a file name or URL; a name that cannot be read leaves no image. */
    public void loadImage(String name, boolean wait)
    {
        Image img = null;
        if (name != null) {
            try {
                if (name.indexOf(":/") > 1 || name.startsWith("jar:") || name.startsWith("file:")) {
                    URL url = new URL(name);
                    img = wait ? ImageIO.read(url) : Toolkit.getDefaultToolkit().createImage(url);
                } else if (new File(name).exists()) {
                    img = wait ? ImageIO.read(new File(name)) : Toolkit.getDefaultToolkit().createImage(name);
                }
            } catch (Exception e) {
                img = null;
            }
        }
        loadImage(img, wait);
    }

    /** Uses the given image; with wait set, an image still loading is waited for. */
    public void loadImage(Image img, boolean wait)
    {
        if (img != null && wait && !java.awt.GraphicsEnvironment.isHeadless()) {
            MediaTracker t = new MediaTracker(new java.awt.Canvas());
            t.addImage(img, 0);
            try {
                t.waitForID(0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        myImage = img;
        update();
    }

    public JGoObject copyObject(JGoCopyEnvironment env)
    {
        JGoImage o = (JGoImage) super.copyObject(env);
        if (o != null)
            o.myImage = myImage;
        return o;
    }

    public void paint(Graphics2D g, JGoView view)
    {
        if (myImage == null)
            return;
        Rectangle r = getBoundingRect();
        g.drawImage(myImage, r.x, r.y, r.width, r.height, view);
    }
}
