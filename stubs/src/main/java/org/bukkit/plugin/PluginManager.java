package org.bukkit.plugin;

import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for Bukkit's PluginManager: disabling a plug-in runs its onDisable and cancels its tasks.
 */
public class PluginManager {
	private final BukkitScheduler scheduler;

	public PluginManager(BukkitScheduler scheduler) {
		this.scheduler = scheduler;
	}

	public void disablePlugin(Plugin plugin) {
		if (plugin.isEnabled()) {
			plugin.setEnabled(false);
			scheduler.cancelTasks(plugin);
		}
	}
}
