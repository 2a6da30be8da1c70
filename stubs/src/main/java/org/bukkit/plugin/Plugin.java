package org.bukkit.plugin;

/**
 * Stand-in for Bukkit's Plugin: a loaded plug-in that the host enables and disables.
 */
public interface Plugin {
	boolean isEnabled();

	void setEnabled(boolean enabled);
}
