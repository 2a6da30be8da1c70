/*
 * Each test starts from a freshly seeded lb-players table and no config.yml, then drives the
 * plug-in through Console.run. restartWith and editConfig change config.yml by plain text
 * replacement, either before a fresh enable or before an in-game reload. The keep-alive tests
 * shorten the KeepAlive setting, then either close the shared connection or lock the table, and
 * check that lookups still work and the main thread keeps running.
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Console;

/**
 * Drives part 002 as the stand-in server loads it, against the database that stubs/logblock-db.sh
 * brings up, with the plug-in's default config.yml.
 */
class LBStatsTest {
	private Console console;

	@BeforeEach
	void start() throws Exception {
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/logblock", "logblock", "logblock")) {
			db.createStatement().executeUpdate("DELETE FROM `lb-players`");
			PreparedStatement insert = db.prepareStatement("INSERT INTO `lb-players` VALUES (?, ?, ?, ?, ?)");
			// Nemo has zero seconds and an empty IP, which the empty-IP test relies on; the fourth
			// row also makes an amount-less top five lines long.
			for (Object[] row : new Object[][] {
					{ "Alex", 3725, "2026-01-02 03:04:05", "2026-12-01 10:00:00", "/10.0.0.7:50123" },
					{ "Steve", 59, "2026-02-02 03:04:05", "2026-12-02 10:00:00", "/10.0.0.7:50999" },
					{ "O'Brien", 90000, "2026-03-02 03:04:05", "2026-12-03 10:00:00", "/10.0.0.9:1234" },
					{ "Nemo", 0, "2026-04-02 03:04:05", "2026-12-04 10:00:00", "" } }) {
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

	// Restarts the plug-in with one line of its config.yml changed
	private void restartWith(String line, String changed) throws Exception {
		// Stopping first lets onDisable close the old connection. Because config.yml then exists,
		// the new enable keeps the edited file instead of writing the default over it.
		console.stop();
		editConfig(line, changed);
		console = new Console(new File("target/classes"), System.out);
	}

	private void editConfig(String line, String changed) throws Exception {
		Path config = Path.of("plugins/LBStats/config.yml");
		// If the text is not found the file stays as it was, and the test runs on the defaults
		// without noticing.
		Files.writeString(config, Files.readString(config).replace(line, changed));
	}

	@Test
	void topBuildsRowsFromTemplatesWithWarningWhenNoAmount() throws Exception {
		assertEquals(List.of("§91.                      §3O'Brien                     §325:00:00",
				"§92.                         §3Alex                     §301:02:05"), console.run("lbs top 2"));
		List<String> top = console.run("lbs top");
		assertEquals("§cYou can define the amount of results with /lbs top [amount]", top.get(0));
		// Five lines: the hint, then a row for each of the four seeded players.
		assertEquals(5, top.size());
	}

	@Test
	void enableWritesDefaultConfigAndConnects() {
		assertTrue(new File("plugins/LBStats/config.yml").exists());
		assertTrue(console.getPlugin().isEnabled());
	}

	@Test
	void enableWithWrongPasswordDisablesItself() throws Exception {
		restartWith("SQLPassword: logblock", "SQLPassword: wrong");
		assertFalse(console.getPlugin().isEnabled());
		assertEquals(List.of("Plugin LBStats is disabled."), console.run("lbs top"));
	}

	@Test
	void keepAliveReconnectsAfterTheConnectionDrops() throws Exception {
		// Closing the shared connection by hand simulates a drop; the test expects the keep-alive
		// to reopen it within the 500 ms sleep.
		restartWith("KeepAlive: 6000", "KeepAlive: 2");
		LBStats.mySQLDatabase.close();
		Thread.sleep(500);
		assertEquals(List.of("§3Player Alex was last seen on 2026-12-01 10:00:00"), console.run("lbs ls Alex"));
	}

	@Test
	void keepAliveWaitsForASlowDatabaseOffTheMainThread() throws Exception {
		restartWith("KeepAlive: 6000", "KeepAlive: 2");
		try (Connection db = DriverManager.getConnection("jdbc:mysql://localhost:3306/logblock", "logblock", "logblock")) {
			// While this session holds the write lock, other connections' reads of lb-players
			// wait. The sync task scheduled with delay 0 must still run within 2 s, so waiting on
			// the database must not hold the main thread. Closing this connection at the end of
			// the try releases the lock for the final lookup.
			db.createStatement().execute("LOCK TABLES `lb-players` WRITE");
			Thread.sleep(300);
			CountDownLatch tick = new CountDownLatch(1);
			console.getPlugin().getServer().getScheduler().scheduleSyncDelayedTask(console.getPlugin(), tick::countDown, 0);
			assertTrue(tick.await(2, TimeUnit.SECONDS));
		}
		assertEquals(List.of("§3Player Alex was last seen on 2026-12-01 10:00:00"), console.run("lbs ls Alex"));
	}

	@Test
	void disableClosesTheConnection() {
		console.stop();
		assertThrows(SQLException.class, () -> LBStats.mySQLDatabase.query("SELECT 1"));
	}

	@Test
	void noOrTooManyArgumentsGiveUsage() throws Exception {
		List<String> usage = List.of("§cCommands: /lbs <firstseen|lastseen|playtime|top|ip|info|ipsearch|reload> [player]");
		assertEquals(usage, console.run("lbs"));
		assertEquals(usage, console.run("lbs ls Alex Steve"));
	}

	@Test
	void reloadTakesEditedMessages() throws Exception {
		// The file is edited without a restart, so only the reload command can make the new
		// message take effect.
		editConfig("'&3Player {PLAYER_NAME} was last seen on {RESULT}'", "'&3Seen {PLAYER_NAME}: {RESULT}'");
		console.run("lbs reload");
		assertEquals(List.of("§3Seen Alex: 2026-12-01 10:00:00"), console.run("lbs lastseen Alex"));
	}

	@Test
	void lastseenOfTheSenderWhenNoNameIsGiven() throws Exception {
		// With no name given, the lookup uses the sender's own name, here Steve.
		assertEquals(List.of("§3Player Steve was last seen on 2026-12-02 10:00:00"), console.run("as Steve lbs lastseen"));
	}

	@Test
	void firstseen() throws Exception {
		assertEquals(List.of("§3Player Alex was first seen on 2026-01-02 03:04:05"), console.run("lbs firstseen Alex"));
	}

	@Test
	void playtime() throws Exception {
		assertEquals(List.of("§3Player Alex has played for 01:02:05"), console.run("as Steve lbs pt Alex"));
	}

	@Test
	void ipWithoutSlashAndPort() throws Exception {
		assertEquals(List.of("§3Last IP for player Alex was 10.0.0.7"), console.run("lbs ip Alex"));
	}

	@Test
	void infoRunsEveryLookup() throws Exception {
		// info prints the header, then the playtime, first-seen, last-seen and IP messages, then
		// the ipsearch output.
		assertEquals(List.of("§9--- Player:§3 Alex", "§3Player Alex has played for 01:02:05",
				"§3Player Alex was first seen on 2026-01-02 03:04:05",
				"§3Player Alex was last seen on 2026-12-01 10:00:00", "§3Last IP for player Alex was 10.0.0.7",
				"§9Players sharing IP 10.0.0.7 with Alex:", "§3Steve §9last seen on§3 2026-12-02 10:00:00"),
				console.run("lbs info Alex"));
	}

	@Test
	void ipsearchListsOthersOrNamesAPlayerWithNoIp() throws Exception {
		// Alex himself is left out of the players sharing his IP. match is accepted as another
		// name for ipsearch, and an unknown player gets an error.
		assertEquals(List.of("§9Players sharing IP 10.0.0.7 with Alex:", "§3Steve §9last seen on§3 2026-12-02 10:00:00"),
				console.run("lbs ipsearch Alex"));
		assertEquals(List.of("§cCould not find the IP of player Nobody!"), console.run("lbs match Nobody"));
	}

	@Test
	void playerWithoutPermissionGetsNoPermission() throws Exception {
		// ip is not among Steve's default permissions.
		assertEquals(List.of("§cYou do not have permission to use this command."), console.run("as Steve lbs ip Alex"));
	}

	@Test
	void ipMatchSkipsThePlayerItselfAndFindsNoOne() throws Exception {
		assertEquals(List.of("§9Players sharing IP 10.0.0.9 with O'Brien:"), console.run("lbs ips O'Brien"));
	}

	@Test
	void ipOfAPlayerWithAnEmptyIpIsAnError() throws Exception {
		// An empty stored IP counts as not found; the wording differs from ipsearch's "Could not
		// find the IP of player".
		assertEquals(List.of("§cCould not find IP of player Nemo!"), console.run("lbs ip Nemo"));
	}
}
