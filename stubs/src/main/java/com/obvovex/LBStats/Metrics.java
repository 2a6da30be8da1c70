package com.obvovex.LBStats;

import java.io.IOException;

import org.bukkit.plugin.Plugin;

/**
 * Stand-in for the MCStats usage reporter, whose service can't be reached here: it sends nothing.
 */
public class Metrics {

	public Metrics(Plugin plugin) throws IOException {
	}

	public void start() {
	}
}
