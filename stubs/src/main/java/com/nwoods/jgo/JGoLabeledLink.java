/*
 * Stand-in for the diagram library com.nwoods.jgo: JGoLabeledLink, the link class the project's
 * links extend. The project gives its links no label objects, so it adds nothing to JGoLink here.
 */
package com.nwoods.jgo;

public class JGoLabeledLink extends JGoLink
{
    public JGoLabeledLink()
    {
    }

    public JGoLabeledLink(JGoPort from, JGoPort to)
    {
        super(from, to);
    }
}
