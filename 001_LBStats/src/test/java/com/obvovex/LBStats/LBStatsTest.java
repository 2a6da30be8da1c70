/*
 * Each test starts from a freshly seeded lb-players table and no config.yml, so enabling writes
 * the default file again and connects with it. Commands go through Console.run, which returns the
 * messages their senders got once the command's immediate async tasks are done. A test that
 * restarts the plug-in stops the current console first, and the @AfterEach stop disables whichever
 * console is current at the end.
 */
package com.obvovex.LBStats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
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
		// Emptying the table first keeps rows from an earlier test out of the rankings and lookups
		// below.
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/logblock", "logblock", "logblock")) {
			db.createStatement().executeUpdate("DELETE FROM `lb-players`");
			PreparedStatement insert = db.prepareStatement("INSERT INTO `lb-players` VALUES (?, ?, ?, ?, ?)");
			// Columns go in table order: name, seconds played, first login, last login and IP as
			// stored. For example, Alex's 3725 seconds is 1 h 2 min 5 s, shown later as 01:02:05.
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
		// Deleting the file makes the plug-in write its default config.yml again on enable,
		// undoing any edit an earlier test made.
		new File("plugins/LBStats/config.yml").delete();
		console = new Console(new File("target/classes"), System.out);
	}

	@AfterEach
	void stop() {
		console.stop();
	}

	@Test
	void topRanksByPlayTimeWithHintWhenNoAmount() throws Exception {
		// Rows rank by seconds played, highest first: O'Brien's 90000 (25:00:00) comes before
		// Alex's 3725, and Steve's 59 is cut off by the amount 2.
		assertEquals(List.of("§91.                      §3O'Brien                     §325:00:00",
				"§92.                         §3Alex                     §301:02:05"), console.run("lbs top 2"));
		List<String> top = console.run("lbs top");
		assertEquals("§cYou can define the amount of results with /lbs top [amount]", top.get(0));
		// With no amount there are four lines: the hint, then one row for each of the three seeded
		// players.
		assertEquals(4, top.size());
	}

	@Test
	void enableWritesDefaultConfigAndConnects() {
		assertTrue(new File("plugins/LBStats/config.yml").exists());
		assertTrue(console.getPlugin().isEnabled());
	}

	@Test
	void enableWithWrongPasswordDisablesItself() throws Exception {
		// The plug-in is disabled before its file is edited, so the new console enables against
		// the changed password.
		console.stop();
		Path config = Path.of("plugins/LBStats/config.yml");
		Files.writeString(config, Files.readString(config).replace("SQLPassword: logblock", "SQLPassword: wrong"));
		console = new Console(new File("target/classes"), System.out);
		assertFalse(console.getPlugin().isEnabled());
		// A disabled plug-in never sees the command; the console answers for it.
		assertEquals(List.of("Plugin LBStats is disabled."), console.run("lbs top"));
	}

	@Test
	void disableClosesTheConnection() {
		console.stop();
		// The static mySQLDatabase outlives the console, and querying it after disable throws
		// because its connection was closed.
		assertThrows(SQLException.class, () -> LBStats.mySQLDatabase.query("SELECT 1"));
	}

	@Test
	void noOrTooManyArgumentsListCommands() throws Exception {
		List<String> list = List.of("Commands: /lbs <firstseen|fs|lastseen|ls|playtime|time|top|max|ip> <player>");
		assertEquals(list, console.run("lbs"));
		// Three words are too many for any command, so the same command list comes back.
		assertEquals(list, console.run("lbs ls Alex Steve"));
	}

	@Test
	void lastseen() throws Exception {
		assertEquals(List.of("§3Player Alex was last seen on 2026-12-01 10:00:00"), console.run("lbs lastseen Alex"));
	}

	@Test
	void firstseen() throws Exception {
		assertEquals(List.of("§3Player Alex was first seen on 2026-01-02 03:04:05"), console.run("lbs fs Alex"));
	}

	@Test
	void playtimeForAPlayerWithTheLookupPermission() throws Exception {
		// Steve is not op and holds only the permissions plugin.yml marks default: true, which
		// here must include the playtime lookup.
		assertEquals(List.of("§3Player Alex has played for 01:02:05"), console.run("as Steve lbs playtime Alex"));
	}

	@Test
	void ip() throws Exception {
		assertEquals(List.of("§3Last IP for player Alex was /10.0.0.7:50123"), console.run("lbs ip Alex"));
	}

	@Test
	void infoPage() throws Exception {
		assertEquals(List.of("§9--- Player:§3                           Alex",
				"§9Play Time:§3                       01:02:05",
				"§9First Login:§3            2026-01-02 03:04:05",
				"§9Last Login:§3            2026-12-01 10:00:00",
				"§9Last IP:§3                /10.0.0.7:50123"), console.run("lbs info Alex"));
	}

	@Test
	void playerWithoutPermissionIsRefused() throws Exception {
		// info is not among Steve's default permissions, so he is refused.
		assertEquals(List.of("§cYou do not have permission to use this command."), console.run("as Steve lbs info Alex"));
	}

	@Test
	void missingPlayerGivesUsageError() throws Exception {
		assertEquals(List.of("§cError in command! Usage: /lbs lastseen <player>."), console.run("lbs lastseen"));
	}

	@Test
	void convertSecondsPadsHoursMinutesSecondsAndKeepsColonValues() {
		LBStats plugin = new LBStats();
		assertEquals("00:00:59", plugin.convertSeconds("59"));
		assertEquals("25:00:00", plugin.convertSeconds("90000"));
		// A value that already contains a colon is passed through unchanged, so "1:02:03" is not
		// padded to two-digit hours.
		assertEquals("1:02:03", plugin.convertSeconds("1:02:03"));
	}

	@Test
	void nameWithAQuoteFindsItsRow() throws Exception {
		// The quote in the name must not break the lookup; the row is found and its 90000 seconds
		// read as 25:00:00.
		assertEquals(List.of("§3Player O'Brien has played for 25:00:00"), console.run("lbs pt O'Brien"));
	}
}
