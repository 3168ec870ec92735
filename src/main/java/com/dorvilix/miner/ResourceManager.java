/*
 * Locates image files by name and loads them as Swing icons, AWT images or custom cursors, keeping
 * a separate name-keyed cache for each kind. Each get method checks its own table first, and on a
 * miss calls its private loader. The loader resolves the name through findImageFile and stores the
 * result only when creation succeeds. findImageFile accepts an existing absolute path as given;
 * otherwise it tries the search paths in the order they were added, and it remembers each resolved
 * path so later lookups skip the file system.
 */
package com.dorvilix.miner;

import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.net.MalformedURLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Manage finding and loading of resources (images, icons, cursors)
 */
public class ResourceManager {
	// loaded resources (images, icons, cursors) stored by name
	private Hashtable loadedIcons;
	private Hashtable loadedImages;
	private Hashtable loadedCursors;
	// names of resource files already retrieved
	private Hashtable foundFiles;
	// directories to search
	private Vector searchPaths;

	public ResourceManager() {
		loadedIcons = new Hashtable();
		loadedImages = new Hashtable();
		loadedCursors = new Hashtable();
		foundFiles = new Hashtable();
		searchPaths = new Vector();
	}

	// paths to search for resources
	public ResourceManager(String[] pathList) {
		// this() must run first so searchPaths exists before addSearchPath appends to it; null
		// entries in the list are dropped by addSearchPath.
		this();
		if (pathList != null) {
			for (int i = 0; i < pathList.length; i++) {
				addSearchPath(pathList[i]);
			}
		}
	}

	public ImageIcon getIcon(String name) {
		ImageIcon icon = (ImageIcon) loadedIcons.get(name);
		// A null result is never cached, so a name that cannot be found is searched for again on
		// every call.
		if (icon == null) {
			icon = loadIcon(name);
			if (icon != null) {
				icon.setDescription(name);
			}
		}
		return icon;
	}

	public Image getImage(String name) {
		Image image = (Image) loadedImages.get(name);
		if (image == null) {
			image = loadImage(name);
		}
		return image;
	}

	public Cursor getCursor(String name, int x, int y) {
		// The cache is keyed by name alone, so once a cursor is loaded, later calls with other
		// hotspot coordinates get the first cursor back unchanged.
		Cursor cursor = (Cursor) loadedCursors.get(name);
		if (cursor == null) {
			cursor = loadCursor(name, x, y);
		}
		return cursor;
	}

	public void addSearchPath(String path) {
		if (path != null) {
			searchPaths.add(path);
		}
	}
 
	public String findImageFile(String name) {
		// if not specified, quickly bail out
		if (name == null) return (null);

		// only look for images once
		String cachedFile = (String) foundFiles.get(name);
		if (cachedFile != null) return (cachedFile);

		// if name is an absolute name, don't mess
		File file = new File(name);
		if (file.isAbsolute() && file.exists()) {
			foundFiles.put(name, file.getPath());
			return (name);
		}

		// search for image file name in each path
		for (int i = 0; searchPaths != null && i < searchPaths.size(); i++) {
			file = new File(searchPaths.get(i).toString(), name);
			if (file.exists()) {
				foundFiles.put(name, file.getPath());
				return (file.getPath());
			}
		}

		// can't find file.
		return (null);
	}

	private ImageIcon loadIcon(String name) {
		String fullFileName = findImageFile(name);
		if (fullFileName != null) {
			try {
				ImageIcon icon = new ImageIcon(fullFileName);
				loadedIcons.put(name, icon);
				return (icon);
			} catch (Exception ex) {
				return (null);
			}
		}
		return (null);
	}

	private Image loadImage(String name) {
		String fullFileName = findImageFile(name);
		if (fullFileName != null) {
			try {
				Image image = 
					Toolkit.getDefaultToolkit().createImage(fullFileName);
				loadedImages.put(name, image);
				return (image);
			} catch (Exception ex) {
				return (null);
			}
		}
		return (null);
	}

	private Cursor loadCursor(String name, int x, int y) {
		String fullFileName = findImageFile(name);
		if (fullFileName != null) {
			try {
				Toolkit tk = Toolkit.getDefaultToolkit();
				// The resolved path is turned into a URL for createImage, and x and y become the
				// cursor's hotspot.
				Cursor cursor = tk.createCustomCursor(
					tk.createImage(new File(fullFileName).toURL()),
					new Point(x, y), name); 
				loadedCursors.put(name, cursor);
				return (cursor);
			} catch (MalformedURLException e) {
				return (null);
			} catch (Exception ex) {
				return (null);
			}
		}
		return (null);
	}

}
