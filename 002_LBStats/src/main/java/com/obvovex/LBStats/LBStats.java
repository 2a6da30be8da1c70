/*
 * Bukkit plugin that loads its settings, connects to the LogBlock MySQL database and answers the
 * lbstats command family with player statistics from the lb-players table. onEnable builds the
 * shared static helpers, loads the config, then connects; a failed connection disables the plugin.
 * Each subcommand checks a permission and schedules an asynchronous task that queries
 * mySQLDatabase and reports through lang, so replies arrive after onCommand has returned. A
 * self-rescheduling keep-alive task pings the database and swaps in a new connection when the ping
 * fails.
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

	// Define Classes
	public static LBStatsConfigManager configManager;
	public static FileIO fileIO;
	public static LBStatsLang lang;

	// MySQL database
	public static volatile MySQLDatabase mySQLDatabase;

	/**
	 * Order matters: lang and fileIO must exist before loadConfig, which checks for config.yml
	 * through LBStats.fileIO, and the config must be loaded before dbConnect reads the SQL
	 * settings.
	 */
	public void onEnable() {

		// Basic classes section
		configManager = new LBStatsConfigManager(this);
		lang = new LBStatsLang(this);
		fileIO = new FileIO(this);

		// Load configuration
		LBStats.configManager.loadConfig();

		// Report usage data
		try {
			// A Metrics failure is only logged; startup continues to the database connection.
			Metrics metrics = new Metrics(this);
			metrics.start();
		} catch (IOException e) {
			// Failed to submit the stats :-(
			log.info("[LBStats] Failed to report Plugin Metics data! Allow mcstats.org on port 80!");
		}

		// Connect to the database
		if (dbConnect() == true) {
			log.info("[LBStats] Sucessfully connected to LogBlock database!");

			// Start thread to keep SQL alive.
			keepSQLAlive();
		} else {
			log.info("[LBStats] ERROR CONNECTING TO LOGBLOCK DATABASE! CHECK YOUR CONFIG!");
			// Without a connection every lookup would fail, so the plugin disables itself and the
			// keep-alive task is never started.
			Bukkit.getPluginManager().disablePlugin(this);
		}
	}

	// Keep SQL connection alive, off the main thread so a slow database can't freeze the server
	public void keepSQLAlive() {
		// Schedules one run after KeepAlive server ticks; each run schedules the next, so the
		// check repeats every KeepAlive ticks. With KeepAlive 0 the task runs once at once and is
		// not repeated.
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {

					@Override
					public void run() {
						// check query status, if 0 rows or exception reconnect
						if (pingQuery() == false) {
							if (dbConnect() == false) {
								log.info("[LBStats] KeepAlive thread: SQL Database connection error!");
							}
						}

						// execute this runnable again
						if (LBStats.configManager.KeepAlive > 0) {
							keepSQLAlive();
						}
					}

				}, LBStats.configManager.KeepAlive);
	}

	/**
	 * Returns true only when the new connection opened; on any exception mySQLDatabase keeps its
	 * previous connection and false is returned.
	 */
	public boolean dbConnect() {
		try {
			// open the new connection before the command tasks can see it
			MySQLDatabase database = new MySQLDatabase(LBStats.configManager.SQLHost,
					LBStats.configManager.SQLPort,
					LBStats.configManager.SQLUsername,
					LBStats.configManager.SQLPassword,
					LBStats.configManager.SQLDatabase);
			database.open();
			// then close the connection it replaces
			MySQLDatabase replaced = mySQLDatabase;
			// mySQLDatabase is volatile, so query tasks on other threads that read it after this
			// write get the new connection.
			mySQLDatabase = database;
			if (replaced != null) {
				replaced.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void onDisable() {
		try {
			// null when the first connection failed
			if (mySQLDatabase != null) {
				mySQLDatabase.close();
			}
		} catch (Exception e) {
			log.info("[LBStats] Problems closing connection to LogBlock database!");
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when a lookup task was scheduled or a reload ran; wrong argument count,
	 * missing permission, unknown subcommand and scheduling errors all end with false. Command
	 * names and subcommand aliases are compared case-insensitively.
	 */
	public boolean onCommand(CommandSender commandSender, Command command,
			String label, String[] args) {

		if (command.getName().equalsIgnoreCase("logblockstats")
				|| command.getName().equalsIgnoreCase("lbstats")
				|| command.getName().equalsIgnoreCase("lbs")) {
			
			// check length of args
			if(args.length < 1 || args.length > 2){
				// Accepts a subcommand plus at most one target, e.g. "lbs pt" or "lbs pt Name";
				// "lbs" alone or three words get the usage message.
				commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_WrongUsage));
				return false;
			}

			if (args[0].equalsIgnoreCase("reload")) {
				if (commandSender.hasPermission("lbstats.reload")) {
					// reloadConfig rereads config.yml from disk before loadConfig copies the
					// values into the fields; the connection is not reopened, so changed SQL
					// settings are used only the next time dbConnect runs.
					reloadConfig();
					LBStats.configManager.loadConfig();
					return true;
				} else {
					// failed permission
					commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_NoPermission));
				}
			} else if (args[0].equalsIgnoreCase("lastseen")
					|| args[0].equalsIgnoreCase("lastlogin")
					|| args[0].equalsIgnoreCase("ls")
					|| args[0].equalsIgnoreCase("lseen")) {
				if (commandSender.hasPermission("lbstats.lastseen")) {
					try {
						// With no second argument the sender's own name is used as the player to
						// look up; the other lookup subcommands follow the same rule.
						if (args.length == 2) {
							lastSeen(args[1], commandSender);
						} else {
							lastSeen(commandSender.getName(), commandSender);
						}
						return true;
					} catch (Exception e) {
						// Only failures while scheduling reach this catch; query errors are
						// reported from inside the task.
						commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_LastSeen_CmdError));
						return false;
					}
				} else {
					commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_NoPermission));
				}
			} else if (args[0].equalsIgnoreCase("firstseen")
					|| args[0].equalsIgnoreCase("firstlogin")
					|| args[0].equalsIgnoreCase("fs")
					|| args[0].equalsIgnoreCase("fseen")) {
				if (commandSender.hasPermission("lbstats.firstseen")) {
					try {
						if (args.length == 2) {
							firstSeen(args[1], commandSender);
						} else {
							firstSeen(commandSender.getName(), commandSender);
						}
						return true;
					} catch (Exception e) {
						commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_FirstSeen_CmdError));
						return false;
					}
				} else {
					commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_NoPermission));
				}
			} else if (args[0].equalsIgnoreCase("playtime")
					|| args[0].equalsIgnoreCase("onlinetime")
					|| args[0].equalsIgnoreCase("timeonline")
					|| args[0].equalsIgnoreCase("time")
					|| args[0].equalsIgnoreCase("pt")) {
				if (commandSender.hasPermission("lbstats.playtime")) {
					try {
						if (args.length == 2) {
							playtime(args[1], commandSender);
						} else {
							playtime(commandSender.getName(), commandSender);
						}
						return true;
					} catch (Exception e) {
						commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_Playtime_CmdError));
						return false;
					}
				} else {
					commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_NoPermission));
				}
			} else if (args[0].equalsIgnoreCase("top")
					|| args[0].equalsIgnoreCase("max")) {
				if (commandSender.hasPermission("lbstats.top")) {
					int num = 10;

					try {
						// When no count is given, args[1] throws, the warning is sent and the
						// default of 10 is kept; a non-numeric count such as "lbs top x" behaves
						// the same.
						num = Integer.parseInt(args[1]);
					} catch (Exception e) {
						commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_Top_Warning));
					}

					try {
						top(num, commandSender);
						return true;
					} catch (Exception e) {
						commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_Top_CmdError));
						return false;
					}
				} else {
					commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_NoPermission));
				}
			} else if (args[0].equalsIgnoreCase("ip")
					|| args[0].equalsIgnoreCase("ipaddress")) {
				if (commandSender.hasPermission("lbstats.ip")) {
					try {
						if (args.length == 2) {
							getIP(args[1], commandSender);
						} else {
							getIP(commandSender.getName(), commandSender);
						}
						return true;
					} catch (Exception e) {
						commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_PlayerIP_CmdError));
						return false;
					}
				} else {
					commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_NoPermission));
				}
			} else if (args[0].equalsIgnoreCase("info")
					|| args[0].equalsIgnoreCase("player")) {
				// info command
				if (commandSender.hasPermission("lbstats.info")) {
					try {
						if (args.length == 2) {
							// getInfo runs all five single lookups for the same player.
							getInfo(args[1], commandSender);
						} else {
							getInfo(commandSender.getName(), commandSender);
						}
						return true;
					} catch (Exception e) {
						commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_Info_CmdError));
						return false;
					}
				} else {
					commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_NoPermission));
				}
			} else if (args[0].equalsIgnoreCase("ipsearch")
					|| args[0].equalsIgnoreCase("ips")
					|| args[0].equalsIgnoreCase("ipmatch")
					|| args[0].equalsIgnoreCase("matchip")
					|| args[0].equalsIgnoreCase("match")) {
				// ip search command
				if (commandSender.hasPermission("lbstats.ipsearch")) {
					try {
						if (args.length == 2) {
							matchIP(args[1], commandSender);
						} else {
							matchIP(commandSender.getName(), commandSender);
						}
						return true;
					} catch (Exception e) {
						commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_MatchIP_CmdError));
						return false;
					}
				} else {
					commandSender.sendMessage(lang.parseSimple(LBStats.configManager.msg_NoPermission));
				}
			} // End commands
		} else {
			return false;
		}
		// Reached after a permission denial, including one on reload, or an unrecognised
		// subcommand such as "lbs foo".
		return false;
	}

	/**
	 * Returns true only when the query ran and returned a row; an empty lb-players table counts as
	 * a failed ping, as does a null mySQLDatabase, whose NullPointerException is caught.
	 */
	public boolean pingQuery() {
		// runs a query and checks for an output
		// return false is null or exception is caught
		ResultSet res;
		try {
			res = mySQLDatabase.query("SELECT * FROM `lb-players` LIMIT 1");
			if (!res.next()) {
				return false;
			}
			res.close();
		} catch (Exception e) {
			// exception caught
			return false;
		}

		// no exception, pass
		return true;
	}

	// escapes backslashes and quotes for use inside a quoted SQL string
	private static String escapeSql(String input) {
		// Backslashes are doubled, then single quotes: the four characters a\'b become a\\''b,
		// which MySQL reads back inside quotes as a\'b.
		return input.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Turns a seconds count into zero-padded hh:mm:ss, e.g. 3725 gives 1 h, 2 min, 5 s, so
	 * "01:02:05"; hours above 99 keep all their digits, as 360000 gives "100:00:00". Non-numeric
	 * input without a colon throws NumberFormatException.
	 */
	public String convertSeconds(String raw) {
		// values already containing a colon are returned unchanged
		if (raw.contains(":")) {
			return raw;
		}

		// do the calculation below
		int time = Integer.parseInt(raw);
		int hours = time / 3600;
		String strHours = String.valueOf(hours);
		int minutes = (time - (hours * 3600)) / 60;
		String strMinutes = String.valueOf(minutes);
		int seconds = time - (hours * 3600) - (minutes * 60);
		String strSeconds = String.valueOf(seconds);

		// fixes output :)
		// if seconds are over 9 does nothing
		// if seconds between 0 and 9 appends a 0 to the start
		// same applies for minutes and hours
		if (strSeconds.length() == 1) {
			strSeconds = "0" + strSeconds;
		}
		if (strMinutes.length() == 1) {
			strMinutes = "0" + strMinutes;
		}
		if (strHours.length() == 1) {
			strHours = "0" + strHours;
		}
		return strHours + ":" + strMinutes + ":" + strSeconds;
	}

	public void sendMessage(Integer mode, CommandSender sendTo, String message) {

	}

	/**
	 * Sends the mode 5 header, then calls the five lookups; each schedules its own async task, so
	 * this catch sees only scheduling errors and the replies follow no fixed order.
	 */
	private void getInfo(final String player, final CommandSender commandSender) {
		// generates info page of given player
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {

					@Override
					public void run() {
						try {
							lang.msg_result(5, true, commandSender, player,
									null);

							playtime(player, commandSender);

							firstSeen(player, commandSender);

							lastSeen(player, commandSender);

							getIP(player, commandSender);

							matchIP(player, commandSender);

						} catch (Exception e) {
							lang.msg_result(5, false, commandSender, player,
									null);
							e.printStackTrace();
						}
					}
				}, 0L);
	}

	/**
	 * Runs two queries: the first reads the player's stored ip and reduces it to the bare address
	 * with parseIP, the second lists every other player whose stored ip holds that address with
	 * any port. Mode 1 sends the header, mode 2 one line per match, mode 3 an unknown player or a
	 * failed second query, mode 4 a failed first query.
	 */
	private void matchIP(final String player, final CommandSender commandSender) {

		// async methods
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {

					@Override
					public void run() {

						String playerIP = "";
						ResultSet result;
						// get the IP of the given player
						try {
							result = mySQLDatabase
									.query("SELECT `ip` FROM `lb-players` WHERE `playername` = '"
											+ escapeSql(player.toString()) + "' LIMIT 1");

							// With LIMIT 1 the loop runs at most once; no row leaves playerIP
							// empty, which selects mode 3 below.
							while (result.next()) {
								playerIP = parseIP(result.getString("ip"));
							}
							result.close();

							if (playerIP.length() > 0) {
								// lb database has the playerIP listed in the
								// following format /0.0.0.0:35875
								// we need to strip the port and search for the
								// number between
								// the / and the : inclusive.
								// example: /0.0.0.0:35875 -> 0.0.0.0
								try {

									// The player's own row is excluded, so only other names
									// sharing the address are listed.
									ResultSet res = mySQLDatabase
											.query("SELECT `playername`, `lastlogin` FROM `lb-players` WHERE `ip` LIKE '/"
													+ escapeSql(playerIP.toString())
													+ ":%' AND `playername` != '"
													+ escapeSql(player.toString()) + "'");

									// inital message
									lang.msg_matchIP(1, commandSender, player,
											playerIP, null, null);
									while (res.next()) {
										String foundPlayer = res
												.getString("playername");
										String foundLogin = res
												.getString("lastlogin");
										// output handler
										lang.msg_matchIP(2, commandSender,
												null, null, foundPlayer,
												foundLogin);
									}
									res.close();
								} catch (Exception e) {
									lang.msg_matchIP(3, commandSender, player,
											playerIP, null, null);
									e.printStackTrace();
								}

							} else {
								// playerIP length is 0
								// aka -> query data not found
								lang.msg_matchIP(3, commandSender, player,
										playerIP, null, null);
							}
						} catch (Exception e) {
							lang.msg_matchIP(4, commandSender, player, playerIP,
									null, null);
						}
					}
				}, 0L);
	}

	/**
	 * Keeps the text before the first colon and drops its first character, e.g. "/host:25565"
	 * gives "host"; the input needs at least one character before any colon, or substring(1)
	 * throws.
	 */
	public String parseIP(String input) {
		// we need to strip the port and we should have only the ip
		String[] part = input.split(":");
		return part[0].substring(1);
	}

	private void getIP(final String player, final CommandSender commandSender) {
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {

					@Override
					public void run() {
						try {

							ResultSet result = mySQLDatabase
									.query("SELECT `ip` FROM `lb-players` WHERE `playername` = '"
											+ escapeSql(player.toString()) + "' LIMIT 1");
							// isBeforeFirst is false when the result set has no rows, so an
							// unknown player gets the mode 4 failure and the loop below does not
							// run.
							if (!result.isBeforeFirst()) {
								// no row for this player
								lang.msg_result(4, false, commandSender, player,
										null);
							}

							while (result.next()) {
								String res = parseIP(result.getString("ip"));
								// A stored value such as "/:25565" parses to an empty string.
								if (res.isEmpty()) {
									// ip is empty, but query sucessful ??
									lang.msg_result(4, false, commandSender,
											player, null);
								} else {
									lang.msg_result(4, true, commandSender,
											player, res);
								}
							}
							result.close();
						} catch (Exception e) {
							lang.msg_result(4, false, commandSender, player,
									null);
						}
					}

				}, 0L);
	}

	private void top(final int num, final CommandSender commandSender) {
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {

					@Override
					public void run() {
						try {

							// num comes straight from the command into LIMIT; ranks count from 1
							// in descending onlinetime order.
							ResultSet result = mySQLDatabase
									.query("SELECT `playername`, `onlinetime` FROM `lb-players` ORDER BY `onlinetime` DESC LIMIT "
											+ num);
							int rank = 1;
							while (result.next()) {
								String index = lang.parseIndex(rank + "");
								String name = lang.parseName(result
										.getString("playername"));
								String time = lang
										.parseTime(convertSeconds(result
												.getString("onlinetime")));
								// The index is left-aligned in 2 columns; name and time are
								// right-aligned in 30 columns and cut to their first 15
								// characters.
								String res = String.format(
										"%-2s %30.15s %30.15s", index, name,
										time);
								commandSender.sendMessage(res);
								rank = rank + 1;
							}
							result.close();
						} catch (Exception e) {
							commandSender
									.sendMessage(lang
											.parseSimple(LBStats.configManager.msg_Top_Error));
						}
					}

				}, 0L);

	}

	/**
	 * Sends mode 1 with the stored onlinetime converted to hh:mm:ss by convertSeconds, or a mode 1
	 * failure when the player has no row or the query fails.
	 */
	private void playtime(final String player,
			final CommandSender commandSender) {
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {

					@Override
					public void run() {
						try {
							ResultSet result = mySQLDatabase
									.query("SELECT `onlinetime` FROM `lb-players` WHERE `playername` = '"
											+ escapeSql(player.toString()) + "' LIMIT 1");
							if (!result.isBeforeFirst()) {
								// no row for this player
								lang.msg_result(1, false, commandSender, player,
										null);
							}
							while (result.next()) {
								String res = convertSeconds(result.getString("onlinetime"));
								lang.msg_result(1, true, commandSender, player,
										res);
							}
							result.close();
						} catch (Exception e) {
							lang.msg_result(1, false, commandSender, player,
									null);
						}
					}
				}, 0L);
	}

	/**
	 * Same lookup pattern as playtime but for firstlogin, passed on as stored under mode 2.
	 */
	private void firstSeen(final String player,
			final CommandSender commandSender) {
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {

					@Override
					public void run() {
						try {
							ResultSet result = mySQLDatabase
									.query(" SELECT `firstlogin` FROM `lb-players` WHERE `playername` = '"
											+ escapeSql(player.toString()) + "' LIMIT 1");
							if (!result.isBeforeFirst()) {
								// no row for this player
								lang.msg_result(2, false, commandSender, player,
										null);
							}
							while (result.next()) {
								String res = result.getString("firstlogin");
								lang.msg_result(2, true, commandSender, player,
										res);
							}
							result.close();
						} catch (Exception e) {
							lang.msg_result(2, false, commandSender, player,
									null);
						}
					}

				}, 0L);
	}

	/**
	 * Same lookup pattern as firstSeen but for lastlogin, reported under mode 3.
	 */
	private void lastSeen(final String player, final CommandSender commandSender) {
		// get last seen
		getServer().getScheduler().scheduleAsyncDelayedTask(this,
				new Runnable() {

					@Override
					public void run() {
						try {
							ResultSet result = mySQLDatabase
									.query(" SELECT `lastlogin` FROM `lb-players` WHERE `playername` = '"
											+ escapeSql(player.toString()) + "' LIMIT 1");
							if (!result.isBeforeFirst()) {
								// no row for this player
								lang.msg_result(3, false, commandSender, player,
										null);
							}
							while (result.next()) {
								String res = result.getString("lastlogin");
								lang.msg_result(3, true, commandSender, player,
										res);
							}
							result.close();
						} catch (Exception e) {
							lang.msg_result(3, false, commandSender, player,
									null);
						}
					}
				}, 0L);
	}
}
