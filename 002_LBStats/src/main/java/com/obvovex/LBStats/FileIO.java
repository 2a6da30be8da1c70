/*
 * Checks, creates, empties and overwrites text files with java.io, logging and printing any
 * IOException instead of throwing it. checkFile, checkFileCreate and writeFileLine use the path
 * exactly as given, while clearFile resolves its name under the plugin data folder held in the
 * static plugin field.
 */
package com.obvovex.LBStats;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.logging.Logger;

public class FileIO {
	public static LBStats plugin;
	Logger log = Logger.getLogger("Minecraft");

	FileIO(LBStats plugin) {
		FileIO.plugin = plugin;
	}

	public void checkFileCreate(String theFile) {
		if (!checkFile(theFile)) {
			try {
				File file = new File(theFile);
				// mkdirs creates any missing parent folders first, because createNewFile fails
				// when they are absent.
				file.getParentFile().mkdirs();
				file.createNewFile();
			} catch (IOException e) {
				log.info("[LBStats] IOException trying to create " + theFile
						+ "!");
				e.printStackTrace();
			}
		}
	}

	public void clearFile(String theFile) {
		File file = new File(plugin.getDataFolder() + File.separator + theFile);

		// The file is recreated empty only when the delete succeeded; a file that did not exist
		// stays missing.
		if (file.delete()) {
			log.info("[LBStats] Cleared Leftover file!");
			checkFileCreate(plugin.getDataFolder() + File.separator + theFile);
		}
	}

	@SuppressWarnings("unused")
	private boolean appendFileLine(String input) {
		if (checkFile(plugin.getDataFolder() + File.separator + "Data.txt")) {
			String filename = plugin.getDataFolder() + File.separator
					+ "Data.txt";
			FileWriter fw;
			try {
				fw = new FileWriter(filename, true);
				fw.write(input + "\n");// appends the string to the file
				fw.close();
				return true;
			} catch (IOException e) {
				log.info("[LBStats] Failed to append data to Data file!");
				e.printStackTrace();
				return false;
			}

		} else {
			return false;
		}
	}

	public boolean checkFile(String theFile) {
		return new File(theFile).exists();
	}

	public void writeFileLine(String theFile, String data) {
		File file = new File(theFile);
		try {
			// FileWriter without the append flag truncates, so afterwards the file holds only data
			// and one line separator.
			PrintWriter openFile = new PrintWriter(new FileWriter(file));
			openFile.println(data);
			openFile.close();
			file.createNewFile();
		} catch (IOException e) {
			log.info("[LBStats] Failed to save output file " + theFile + "!");
			e.printStackTrace();
		}
	}
}
