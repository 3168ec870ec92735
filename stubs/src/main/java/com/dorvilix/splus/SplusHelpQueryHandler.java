/*
 * Stand-in for the statistics engine client's interface com.dorvilix.splus.SplusHelpQueryHandler:
 * help requests coming from engine dialogs (implemented by MinerFrame).
 */
package com.dorvilix.splus;

import java.awt.Image;

public interface SplusHelpQueryHandler {
    Image getAppIcon();

    void displayHelpOnTopic(String topic);

    void displayHelpView(String viewName);

    SplusHelpManagerInstance getHelpManagerInstance();
}
