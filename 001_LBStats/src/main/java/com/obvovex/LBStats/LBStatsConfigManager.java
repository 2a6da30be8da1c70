/*
 * Loads the database connection settings from the plugin's config.yml into public string fields,
 * writing the bundled default file first when none exists on disk. The constructor must run before
 * loadConfig, because loadConfig reads the static plugin reference the constructor sets.
 */
package com.obvovex.LBStats;

import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public class LBStatsConfigManager {
	Logger log = Logger.getLogger("Minecraft");
	public static LBStats plugin;

	// CONFIG.YML
	public String SQLHost;
	public String SQLPort;
	public String SQLUsername;
	public String SQLPassword;
	public String SQLDatabase;

	LBStatsConfigManager(LBStats plugin) {
		LBStatsConfigManager.plugin = plugin;
	}

	public void loadConfig() {
		// GENERATE CONFIG
		if (FileIO.checkFile("/LBStats/", "config.yml") == false) {
			plugin.saveDefaultConfig();
		} else {
			plugin.getConfig().options().copyDefaults(true);
		}
		FileConfiguration config = plugin.getConfig();

		SQLHost = config.getString("SQLHost");
		SQLPort = config.getString("SQLPort");
		SQLUsername = config.getString("SQLUsername");
		SQLPassword = config.getString("SQLPassword");
		SQLDatabase = config.getString("SQLDatabase");

		log.info("[LBStats] Loaded config!");
	}

}
