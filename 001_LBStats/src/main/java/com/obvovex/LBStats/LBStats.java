/*
 * Answers /lbs queries about players (last and first login, play time, top play times, last IP,
 * full info) by reading the LogBlock `lb-players` table over MySQL. onEnable must run first: it
 * loads the config, whose fields feed the MySQLDatabase constructor, and it opens the shared
 * static connection. onCommand only checks arguments and permissions, then calls a private method
 * that schedules an asynchronous task. That task builds the SQL, runs it on the shared connection
 * and sends the formatted rows, or an error line, straight to the command sender. convertSeconds
 * turns stored play-time seconds into hh:mm:ss for the info, top and playtime tasks.
 */
package com.obvovex.LBStats;

import java.io.IOException;
import java.sql.ResultSet;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public class LBStats extends JavaPlugin {

	Logger log = Logger.getLogger("Minecraft");
	public static Metrics Metrics;
	public static LBStatsConfigManager configManager;
	/**
	 * Static so the anonymous Runnables running on scheduler threads reach the same connection. It
	 * stays null if the constructor in onEnable throws, but it is already assigned if only open()
	 * fails.
	 */
	public static MySQLDatabase mySQLDatabase;

	@Override
	public void onEnable() {
		// The config must load before the database block below, because the MySQLDatabase
		// constructor reads its SQL fields.
		configManager = new LBStatsConfigManager(this);
		configManager.loadConfig();

		// SETUP REPORT METRICS
		try {
			// A metrics failure is only logged, and the plugin still goes on to connect to the
			// database.
			Metrics metrics = new Metrics(this);
			metrics.start();
		} catch (IOException e) {
			log.info("[LBStats] Failed to report Plugin Metics data! Allow mcstats.org on port 80!");
			// Failed to load
		}

		// CONNECT TO LOGBLOCK DATABASE
		try {
			mySQLDatabase = new MySQLDatabase(configManager.SQLHost,
					configManager.SQLPort, configManager.SQLUsername,
					configManager.SQLPassword, configManager.SQLDatabase);
			mySQLDatabase.open();
			log.info("[LBStats] Sucessfully connected to LogBlock database!");
		} catch (Exception e) {
			log.info("[LBStats] ERROR CONNECTING TO LOGBLOCK DATABASE! CHECK YOUR CONFIG!");
			e.printStackTrace();
			// Any failure while building or opening the connection disables the plugin, since
			// every command queries this database.
			Bukkit.getPluginManager().disablePlugin(this);
		}
	}

	@Override
	public void onDisable() {
		// CLOSE CONNECTION TO LOGBLOCK DATABASE
		try {
			// Any exception is logged and swallowed, so disabling the plugin finishes either way.
			mySQLDatabase.close();
		} catch (Exception e) {
			log.info("[LBStats] Problems closing connection to LogBlock database!");
			e.printStackTrace();
		}
	}

	// ---------------------------------------------------------------------------------------------------------
	// -------------------------------- ALL COMMANDS -----------------------
	// ----------------------------------------
	// ---------------------------------------------------------------------------------------------------------
	// /LBS lastseen <player>
	// /LBS firstseen <player>
	// /LBS info/player <player>
	// /LBS top/max [amount]
	// /LBS time/playtime/timeonline/onlinetime/pt <player>
	// /LBS ip/ipaddress <player>
	// ---------------------------------------------------------------------------------------------------------

	@Override
	public boolean onCommand(CommandSender commandSender, Command command,
			String label, final String[] args) {

		// ---------------------------------------------------------------------------------------------------------
		// ----------------------------------LOGBLOCKSTATS COMMANDS-------------------------------------------------
		// ---------------------------------------------------------------------------------------------------------
		if (command.getName().equalsIgnoreCase("logblockstats")
				|| command.getName().equalsIgnoreCase("lbstats")
				|| command.getName().equalsIgnoreCase("lbs")) {

			// Every subcommand takes at most one argument after its name. Zero words, or three or
			// more, show the command list and return false, which Bukkit treats as wrong usage.
			if (args.length < 1 || args.length > 2) {
				commandSender
						.sendMessage("Commands: /lbs <firstseen|fs|lastseen|ls|playtime|time|top|max|ip> <player>");
				return false;
			}

			// ---------------------------------------------------------------------------------------------------------
			// -------------------------------- LAST SEEN -----------------------
			// ----------------------------------------
			// ---------------------------------------------------------------------------------------------------------

			else if (args[0].equalsIgnoreCase("lastseen")
					|| args[0].equalsIgnoreCase("lastlogin")
					|| args[0].equalsIgnoreCase("ls")
					|| args[0].equalsIgnoreCase("lseen")) {

				// Holding the permission node or being a server operator is enough, and each
				// subcommand below repeats this pattern.
				if (commandSender.hasPermission("lbstats.lastseen")
						|| commandSender.isOp()) {
					// A one-word call such as /lbs ls makes args[1] throw
					// ArrayIndexOutOfBoundsException here, and that lands in the usage message.
					// Database errors never reach this catch, because lastseen only schedules a
					// task and returns at once, so true means the lookup was queued, not that it
					// succeeded.
					try {
						lastseen(args[1], commandSender);
						return true;
					} catch (Exception e) {
						commandSender
								.sendMessage("§cError in command! Usage: /lbs lastseen <player>.");
						return false;
					}
				} else {
					commandSender
							.sendMessage("§cYou do not have permission to use this command.");
					return false;
				}

			}

			// ---------------------------------------------------------------------------------------------------------
			// -------------------------------- FIRST SEEN -----------------------
			// ----------------------------------------
			// ---------------------------------------------------------------------------------------------------------

			else if (args[0].equalsIgnoreCase("firstseen")
					|| args[0].equalsIgnoreCase("firstlogin")
					|| args[0].equalsIgnoreCase("fs")
					|| args[0].equalsIgnoreCase("fseen")) {

				if (commandSender.hasPermission("lbstats.firstseen")
						|| commandSender.isOp()) {
					try {
						firstseen(args[1], commandSender);
						return true;
					} catch (Exception e) {
						commandSender
								.sendMessage("§cError in command! Usage: /lbs firstseen <player>.");
						return false;
					}
				} else {
					commandSender
							.sendMessage("§cYou do not have permission to use this command.");
					return false;
				}

			}

			// ---------------------------------------------------------------------------------------------------------
			// -------------------------------- PLAY TIME -----------------------
			// ----------------------------------------
			// ---------------------------------------------------------------------------------------------------------

			else if (args[0].equalsIgnoreCase("playtime")
					|| args[0].equalsIgnoreCase("onlinetime")
					|| args[0].equalsIgnoreCase("timeonline")
					|| args[0].equalsIgnoreCase("time")
					|| args[0].equalsIgnoreCase("pt")) {

				if (commandSender.hasPermission("lbstats.playtime")
						|| commandSender.isOp()) {
					try {
						playtime(args[1], commandSender);
						return true;
					} catch (Exception e) {
						commandSender
								.sendMessage("§cError in command! Usage: /lbs onlinetime <player>.");
						return false;
					}
				} else {
					commandSender
							.sendMessage("§cYou do not have permission to use this command.");
					return false;
				}

			}

			// ---------------------------------------------------------------------------------------------------------
			// -------------------------------- TOP PLAYTIMES -----------------------
			// ----------------------------------------
			// ---------------------------------------------------------------------------------------------------------

			else if (args[0].equalsIgnoreCase("top")
					|| args[0].equalsIgnoreCase("max")) {

				if (commandSender.hasPermission("lbstats.top")
						|| commandSender.isOp()) {

					// This is the row count used when no amount is given or it is not a whole
					// number: /lbs top shows 10 rows, /lbs top abc sends the hint and still shows
					// 10, and /lbs top 5 shows 5.
					int num = 10;
					try {
						num = Integer.parseInt(args[1]);
					} catch (Exception e) {
						commandSender
								.sendMessage("§cYou can define the amount of results with /lbs top [amount]");
					}

					try {
						// Any parsed integer, including zero or a negative one, is passed on as
						// is, and whatever the database does with it is reported inside the task.
						top(num, commandSender);
						return true;
					} catch (Exception e) {
						commandSender
								.sendMessage("§cError in command! Usage: /lbs top [amount].");
						return false;
					}
				} else {
					commandSender
							.sendMessage("§cYou do not have permission to use this command.");
					return false;
				}

			}

			// ---------------------------------------------------------------------------------------------------------
			// -------------------------------- PLAYERS IP -----------------------
			// ----------------------------------------
			// ---------------------------------------------------------------------------------------------------------

			else if (args[0].equalsIgnoreCase("ip")
					|| args[0].equalsIgnoreCase("ipaddress")) {

				if (commandSender.hasPermission("lbstats.ip")
						|| commandSender.isOp()) {

					try {
						getIP(args[1], commandSender);
						return true;
					} catch (Exception e) {
						commandSender
								.sendMessage("§cError in command! Usage: /lbs ip <player>.");
						return false;
					}
				} else {
					commandSender
							.sendMessage("§cYou do not have permission to use this command.");
					return false;
				}

			}

			// ---------------------------------------------------------------------------------------------------------
			// -------------------------------- PLAYERS INFO -----------------------
			// ----------------------------------------
			// ---------------------------------------------------------------------------------------------------------

			else if (args[0].equalsIgnoreCase("info")
					|| args[0].equalsIgnoreCase("player")) {

				if (commandSender.hasPermission("lbstats.info")
						|| commandSender.isOp()) {

					try {
						getInfo(args[1], commandSender);
						return true;
					} catch (Exception e) {
						commandSender
								.sendMessage("§cError in command! Usage: /lbs info <player>.");
						return false;
					}
				} else {
					commandSender
							.sendMessage("§cYou do not have permission to use this command.");
					return false;
				}

			}

		}
		// Reached for an unrecognised subcommand such as /lbs foo, which gets no message of its
		// own, and for any command name not matched above.
		return false;
	}

	/**
	 * Turns a play time stored as whole seconds into hh:mm:ss by integer division. For 3725
	 * seconds, hours is 1, minutes is (3725 - 3600) / 60 = 2 and seconds is 5, giving "01:02:05".
	 * Text that already contains a colon is returned unchanged. A non-numeric value, or one beyond
	 * int range, throws NumberFormatException, which the calling task's catch turns into its error
	 * message.
	 */
	public String convertSeconds(String raw) {

		if (raw.contains(":")) {
			return raw;
		}

		int time = Integer.parseInt(raw);

		int hours = time / 3600;
		String strHours = String.valueOf(hours);

		int minutes = (time - (hours * 3600)) / 60;
		String strMinutes = String.valueOf(minutes);

		int seconds = time - (hours * 3600) - (minutes * 60);
		String strSeconds = String.valueOf(seconds);

		// Make sure output is 00:00:00

		if (strSeconds.length() == 1) {
			strSeconds = "0" + strSeconds;
		}
		if (strMinutes.length() == 1) {
			strMinutes = "0" + strMinutes;
		}
		// Padding only lifts single digits to two, so 360000 seconds shows as "100:00:00" with a
		// three-digit hour.
		if (strHours.length() == 1) {
			strHours = "0" + strHours;
		}

		return strHours + ":" + strMinutes + ":" + strSeconds;
	}

	// Escapes backslashes and quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		// Backslashes are doubled before quotes are escaped; in the other order, the backslash
		// added before each quote would itself be doubled. For example, O'Neil becomes O\'Neil.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Runs on a scheduler thread with zero delay, so the main thread never waits on MySQL. LIMIT 1
	 * gives at most one block of five lines, each value right-aligned in 30 characters, with
	 * onlinetime shown as hh:mm:ss. Unlike the other lookups, a failure here also prints a stack
	 * trace to the console.
	 */
	private void getInfo(final String player, final CommandSender commandSender) {
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {
					public void run() {
						try {

							String search = "SELECT * FROM `lb-players` WHERE `playername` = '"
									+ escapeSql(player.toString()) + "' LIMIT 1";
							ResultSet result = mySQLDatabase.query(search);
							// isBeforeFirst is false only for an empty result, which is how a name
							// missing from `lb-players` is detected. The loop below then sends
							// nothing, so the user sees just this line.
							if (!result.isBeforeFirst()) {
								// no row for this player
								commandSender.sendMessage("§cCould not find info on player " + player + "!");
							}

							while (result.next()) {
								commandSender
										.sendMessage(String.format(
												"§9--- Player:§3 %30s",
												result.getString("playername")));
								commandSender.sendMessage(String.format(
										"§9Play Time:§3 %30s",
										convertSeconds(result
												.getString("onlinetime"))));
								commandSender.sendMessage(String.format(
										"§9First Login:§3 %30s",
										result.getString("firstlogin")));
								commandSender.sendMessage(String.format(
										"§9Last Login:§3 %30s",
										result.getString("lastlogin")));
								commandSender.sendMessage(String.format(
										"§9Last IP:§3 %30s",
										result.getString("ip")));
							}
							result.close();

						} catch (Exception e) {
							commandSender.sendMessage("§cCould not find info on player " + player + "!");
							e.printStackTrace();
						}
					}
				}, 0L);
	}

	/**
	 * Runs the same asynchronous single-row lookup as getInfo but reads only the `ip` column.
	 * Errors send the not-found line without a stack trace.
	 */
	private void getIP(final String player, final CommandSender commandSender) {
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {
					public void run() {
						try {

							String search = "SELECT `ip` FROM `lb-players` WHERE `playername` = '"
									+ escapeSql(player.toString()) + "' LIMIT 1";
							ResultSet result = mySQLDatabase.query(search);
							if (!result.isBeforeFirst()) {
								// no row for this player
								commandSender.sendMessage("§cCould not find IP of player " + player + "!");
							}

							while (result.next()) {
								String res = result.getString("ip");

								commandSender.sendMessage("§3Last IP for player " + player + " was " + res);
							}
							result.close();

						} catch (Exception e) {
							commandSender.sendMessage("§cCould not find IP of player " + player + "!");
						}
					}
				}, 0L);
	}

	/**
	 * Lists the num rows with the largest `onlinetime`, highest first, numbering them from 1 in
	 * the order the database returns them.
	 */
	private void top(final int num, final CommandSender commandSender) {
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {
					public void run() {
						try {

							// num is an int, so it is appended to the query directly with no
							// escaping.
							String search = "SELECT `playername`, `onlinetime` FROM `lb-players` ORDER BY `onlinetime` DESC LIMIT "
									+ num;
							ResultSet result = mySQLDatabase.query(search);

							// PRETTY TOP RESULTS!!! :D
							int rank = 1;
							while (result.next()) {
								String index = "§9" + rank + ".";
								String name = "§3"
										+ result.getString("playername");
								String time = "§3" + convertSeconds(result.getString("onlinetime"));

								// Each %30.15s field is right-aligned in 30 characters but cut to
								// 15, and the two-character colour code counts toward that limit,
								// so a name keeps at most 13 visible characters. %-2s never pads
								// the rank, because with its colour code the rank is already at
								// least four characters long.
								String res = String.format(
										"%-2s %30.15s %30.15s", index, name,
										time);

								commandSender.sendMessage(res);
								rank++;
							}
							result.close();

						} catch (Exception e) {
							commandSender.sendMessage("§cCould not find top playtime results in LogBlock Database!");
						}
					}
				}, 0L);
	}

	/**
	 * Looks up one player's `onlinetime` and reports it through convertSeconds. An empty result
	 * and any query or parse error both give the same not-found message.
	 */
	private void playtime(final String player, final CommandSender commandSender) {
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {
					public void run() {
						try {

							String search = "SELECT `onlinetime` FROM `lb-players` WHERE `playername` = '"
									+ escapeSql(player.toString()) + "' LIMIT 1";
							ResultSet result = mySQLDatabase.query(search);
							if (!result.isBeforeFirst()) {
								// no row for this player
								commandSender.sendMessage("§cCould not find playtime of player " + player + "!");
							}

							while (result.next()) {
								String res = convertSeconds(result
										.getString("onlinetime"));

								commandSender.sendMessage("§3Player "
										+ player + " has played for " + res);
							}
							result.close();

						} catch (Exception e) {
							commandSender.sendMessage("§cCould not find playtime of player " + player + "!");
						}
					}
				}, 0L);
	}

	/**
	 * Sends `firstlogin` exactly as the driver returns it as text, with no reformatting, unlike
	 * play time.
	 */
	private void firstseen(final String player,
			final CommandSender commandSender) {
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {
					public void run() {
						try {

							String search = " SELECT `firstlogin` FROM `lb-players` WHERE `playername` = '"
									+ escapeSql(player.toString()) + "' LIMIT 1";
							ResultSet result = mySQLDatabase.query(search);
							if (!result.isBeforeFirst()) {
								// no row for this player
								commandSender.sendMessage("§cCould not find when player " + player + " joined!");
							}

							while (result.next()) {
								String res = result.getString("firstlogin");

								commandSender.sendMessage("§3Player " + player
										+ " was first seen on " + res);
							}
							result.close();

						} catch (Exception e) {
							commandSender.sendMessage("§cCould not find when player " + player + " joined!");
						}
					}
				}, 0L);
	}

	/**
	 * Works the same way as firstseen but for the `lastlogin` column; only the selected column and
	 * the message wording differ.
	 */
	private void lastseen(final String player, final CommandSender commandSender) {
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {
					public void run() {
						try {

							String search = " SELECT `lastlogin` FROM `lb-players` WHERE `playername` = '"
									+ escapeSql(player.toString()) + "' LIMIT 1";
							ResultSet result = mySQLDatabase.query(search);
							if (!result.isBeforeFirst()) {
								// no row for this player
								commandSender.sendMessage("§cCould not find when player " + player + " was last seen!");
							}

							while (result.next()) {
								String res = result.getString("lastlogin");

								commandSender.sendMessage("§3Player " + player
										+ " was last seen on " + res);
							}
							result.close();

						} catch (Exception e) {
							commandSender.sendMessage("§cCould not find when player " + player + " was last seen!");
						}
					}
				}, 0L);
	}

}
