package com.obvovex.LBStats;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Console;

/**
 * Drives part 001 as the stand-in server loads it, against the database that stubs/logblock-db.sh
 * brings up, with the plug-in's default config.yml.
 */
class LBStatsTest {
	private Console console;

	@BeforeEach
	void start() throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/logblock", "logblock", "logblock")) {
			db.createStatement().executeUpdate("DELETE FROM `lb-players`");
			PreparedStatement insert = db.prepareStatement("INSERT INTO `lb-players` VALUES (?, ?, ?, ?, ?)");
			for (Object[] row : new Object[][] {
					{ "Alex", 3725, "2026-01-02 03:04:05", "2026-12-01 10:00:00", "/10.0.0.7:50123" },
					{ "Steve", 59, "2026-02-02 03:04:05", "2026-12-02 10:00:00", "/10.0.0.7:50999" },
					{ "O'Brien", 90000, "2026-03-02 03:04:05", "2026-12-03 10:00:00", "/10.0.0.9:1234" } }) {
				for (int i = 0; i < row.length; i++) {
					insert.setObject(i + 1, row[i]);
				}
				insert.executeUpdate();
			}
		}
		new File("plugins/LBStats/config.yml").delete();
		console = new Console(new File("target/classes"), System.out);
	}

	@AfterEach
	void stop() {
		console.stop();
	}

	@Test
	void topRanksByPlayTimeWithHintWhenNoAmount() throws Exception {
		assertEquals(List.of("§91.                      §3O'Brien                     §325:00:00",
				"§92.                         §3Alex                     §301:02:05"), console.run("lbs top 2"));
		List<String> top = console.run("lbs top");
		assertEquals("§cYou can define the amount of results with /lbs top [amount]", top.get(0));
		assertEquals(4, top.size());
	}
}
