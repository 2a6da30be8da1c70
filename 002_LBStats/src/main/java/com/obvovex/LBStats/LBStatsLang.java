/*
 * Builds player-facing chat text from the message templates on LBStats.configManager. Each method
 * picks a template, fills placeholders such as {PLAYER_NAME} or {RESULT}, and turns & into the §
 * colour marker. It then either sends the text to a CommandSender or returns it.
 */
package com.obvovex.LBStats;

import java.util.logging.Logger;

import org.bukkit.command.CommandSender;

public class LBStatsLang {

	Logger log = Logger.getLogger("Minecraft");

	/**
	 * Static, so every instance shares it, and each new instance overwrites it.
	 */
	public static LBStats plugin;

	LBStatsLang(LBStats plugin) {
		LBStatsLang.plugin = plugin;
	}

	public void msg_result(Integer mode, Boolean output,
			CommandSender recipient, String playerName, String result) {

		// A mode outside 1 to 5 matches no case, so this empty string is what gets sent.
		String newMsg = "";

		/*
		 * Mode 1 = Playtime, Mode 2 = FirstSeen, Mode 3 = LastSeen,
		 * Mode 4 = PlayerIP, Mode 5 = Info
		 */

		switch (mode) {
		case 1:
			if (output) {
				newMsg = LBStats.configManager.msg_Playtime_Output;
			} else {
				newMsg = LBStats.configManager.msg_Playtime_Error;
			}
			break;
		case 2:
			if (output) {
				newMsg = LBStats.configManager.msg_FirstSeen_Output;
			} else {
				newMsg = LBStats.configManager.msg_FirstSeen_Error;
			}
			break;
		case 3:
			if (output) {
				newMsg = LBStats.configManager.msg_LastSeen_Output;
			} else {
				newMsg = LBStats.configManager.msg_LastSeen_Error;
			}
			break;
		case 4:
			if (output) {
				newMsg = LBStats.configManager.msg_PlayerIP_Output;
			} else {
				newMsg = LBStats.configManager.msg_PlayerIP_Error;
			}
			break;
		case 5:
			if (output) {
				newMsg = LBStats.configManager.msg_Info_Output;
			} else {
				newMsg = LBStats.configManager.msg_Info_Error;
			}
			break;
		}

		// replaceAll reads its replacement with regex replacement syntax, so any $ or \ in
		// playerName or result is treated as special rather than copied as is.
		newMsg = newMsg.replaceAll("\\{PLAYER_NAME\\}", playerName);
		newMsg = newMsg.replaceAll("\\{RESULT\\}", result);
		// Runs after substitution, so an & inside the player name or result also becomes a colour
		// code.
		newMsg = newMsg.replaceAll("&", "§");
		recipient.sendMessage(newMsg);

	}

	/**
	 * This and the next two methods return the filled template instead of sending it, each filling
	 * a single placeholder.
	 */
	public String parseIndex(String result) {
		String newMsg = LBStats.configManager.msg_Top_Output_Index;
		newMsg = newMsg.replaceAll("\\{INDEX\\}", result);
		newMsg = newMsg.replaceAll("&", "§");
		return newMsg;
	}

	public String parseName(String result) {
		String newMsg = LBStats.configManager.msg_Top_Output_Name;
		newMsg = newMsg.replaceAll("\\{RESULT_NAME\\}", result);
		newMsg = newMsg.replaceAll("&", "§");
		return newMsg;
	}

	public String parseTime(String result) {
		String newMsg = LBStats.configManager.msg_Top_Output_Time;
		newMsg = newMsg.replaceAll("\\{RESULT_TIME\\}", result);
		newMsg = newMsg.replaceAll("&", "§");
		return newMsg;
	}

	public String parseSimple(String input) {
		return input.replaceAll("&", "§");
	}

	public void msg_matchIP(Integer mode, CommandSender recipient,
			String playerName, String playerIP, String resultName,
			String resultLogin) {

		// A mode outside 1 to 4 sends this empty string. Each mode fills only its own
		// placeholders, and any argument it doesn't use is ignored.
		String newMsg = "";

		/*
		 * Mode 1 = Checking (player), Mode 2 = Found match (result),
		 * Mode 3 = Not found (player), Mode 4 = IP not matched (result)
		 */

		switch (mode) {
		case 1:
			newMsg = LBStats.configManager.msg_MatchIP_Checking;
			newMsg = newMsg.replaceAll("\\{PLAYER_NAME\\}", playerName);
			newMsg = newMsg.replaceAll("\\{PLAYER_IP\\}", playerIP);
			break;
		case 2:
			newMsg = LBStats.configManager.msg_MatchIP_Output;
			newMsg = newMsg.replaceAll("\\{RESULT_NAME\\}", resultName);
			newMsg = newMsg.replaceAll("\\{RESULT_LOGIN\\}", resultLogin);
			break;
		case 3:
			newMsg = LBStats.configManager.msg_MatchIP_ErrorNotFound;
			newMsg = newMsg.replaceAll("\\{PLAYER_NAME\\}", playerName);
			break;
		case 4:
			newMsg = LBStats.configManager.msg_MatchIP_ErrorNoMatch;
			newMsg = newMsg.replaceAll("\\{PLAYER_IP\\}", playerIP);
			break;
		}

		newMsg = newMsg.replaceAll("&", "§");
		recipient.sendMessage(newMsg);

	}

}
