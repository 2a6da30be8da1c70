package org.bukkit.configuration.file;

/**
 * Stand-in for Bukkit's FileConfigurationOptions. Nothing here writes a configuration back, and
 * reads already fall back to the defaults, so the flag has nothing to change.
 */
public class FileConfigurationOptions {

	public FileConfigurationOptions copyDefaults(boolean value) {
		return this;
	}
}
