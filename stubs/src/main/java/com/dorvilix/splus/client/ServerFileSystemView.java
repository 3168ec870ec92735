/*
 * Stand-in for the statistics engine client's server file system view
 * (com.dorvilix.splus.client.ServerFileSystemView). The engine's server is the local machine
 * here, so this is the local file system view.
 */
package com.dorvilix.splus.client;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

public class ServerFileSystemView extends FileSystemView {
    private final FileSystemView m_local = FileSystemView.getFileSystemView();

    public ServerFileSystemView() {
    }

    public File createNewFolder(File containingDir) throws IOException {
        return m_local.createNewFolder(containingDir);
    }

    public File getHomeDirectory() {
        return m_local.getHomeDirectory();
    }
}
