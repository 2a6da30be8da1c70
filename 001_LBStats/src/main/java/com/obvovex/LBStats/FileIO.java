/*
 * Checks for a file under the server's plugins folder by joining "plugins" with the given path and
 * file name, and logs each step to the "Minecraft" logger. One of the two methods also creates any
 * missing directories and an empty file.
 */
package com.obvovex.LBStats;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

public class FileIO {

	/**
	 * Returns true only when the file already existed. It returns false both after creating the
	 * file and when creation throws, so false does not mean the file is still missing.
	 */
	public static boolean checkFileCreate (String path, String filename) {
		File yml = new File("plugins" + path, filename);
		Logger log = Logger.getLogger("Minecraft");
		log.info("[LBStats] Checking for file " + filename + "...");
		if (yml.exists() == false) {
			try {
				File pluginDirectory = new File("plugins/", path);
				pluginDirectory.mkdirs();
				yml.createNewFile();
				log.info("[LBStats] Missing file " + filename + ", new file generated at " + path + ".");
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			log.info("[LBStats] Found file " + filename + ".");
			return true;
		}
	}
	
	public static boolean checkFile (String path, String filename) {
		File yml = new File("plugins" + path, filename);
		Logger log = Logger.getLogger("Minecraft");
		log.info("[LBStats] Checking for file " + filename + "...");
		if (yml.exists() == false) {
			return false;
		} else {
			log.info("[LBStats] Found file " + filename + ".");
			return true;
		}
	}
	
}
