/*
 * Non-selectable image loaded by icon name from the resource manager, sized 28 by 10 in place of
 * the given size, and removed from any parent area already set when constructed.
 */
package com.dorvilix.miner;

import com.nwoods.jgo.JGoArea;
import com.nwoods.jgo.JGoImage;

import java.awt.Dimension;
import java.awt.Point;

public class StateVisualCueImage extends JGoImage
{
    public StateVisualCueImage()
    {
        super();
    }

    public StateVisualCueImage(Point location, Dimension size, String iconName)
    {
        super(location, size);

        loadImage(MinerApp.getResourceManager().getImage(iconName), false);
        setSelectable(false);
        setSize(28,10);

        JGoArea area = getParent();

        if (area != null)
            area.removeObject(this);
    }
}
