package org.bukkit.configuration.file;

/**
 * Stand-in for Bukkit's FileConfigurationOptions. Nothing here writes a configuration back, and
 * reads already fall back to the defaults, so the flag is only kept.
 */
public class FileConfigurationOptions {
	private boolean copyDefaults;

	public FileConfigurationOptions copyDefaults(boolean value) {
		copyDefaults = value;
		return this;
	}
}
