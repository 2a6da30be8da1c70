/*
 * Holds the settings read from config.yml: MySQL connection values, the keep-alive interval and
 * the message templates for command replies. loadConfig first makes sure the file exists in the
 * data folder, then copies every value into public fields that other classes read directly, so it
 * must run before dbConnect or any reply uses them. It runs on enable and again on the reload
 * subcommand, reassigning every field each time.
 */
package com.obvovex.LBStats;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public class LBStatsConfigManager {
	Logger log = Logger.getLogger("Minecraft");
	public static LBStats plugin;

	// Define properties here
	public String SQLHost;
	/**
	 * Kept as text and handed to MySQLDatabase in that form.
	 */
	public String SQLPort;
	public String SQLUsername;
	public String SQLPassword;
	public String SQLDatabase;
	/**
	 * Delay in server ticks between keep-alive runs; 0 makes the keep-alive task run once and
	 * stop, any positive value repeats it.
	 */
	public Long KeepAlive;

	public String msg_NoPermission;
	public String msg_WrongUsage;
	
	public String msg_Info_Output;
	public String msg_Info_Error;
	public String msg_Info_CmdError;
	
	public String msg_MatchIP_Checking;
	public String msg_MatchIP_Output;
	public String msg_MatchIP_ErrorNotFound;
	public String msg_MatchIP_ErrorNoMatch;
	public String msg_MatchIP_CmdError;
	
	public String msg_Playtime_Error;
	public String msg_Playtime_Output;
	public String msg_Playtime_CmdError;
	
	public String msg_FirstSeen_Output;
	public String msg_FirstSeen_Error;
	public String msg_FirstSeen_CmdError;
	
	public String msg_LastSeen_Output;
	public String msg_LastSeen_Error;
	public String msg_LastSeen_CmdError;
	
	public String msg_PlayerIP_Output;
	public String msg_PlayerIP_Error;
	public String msg_PlayerIP_CmdError;
	
	public String msg_Top_Output_Index;
	public String msg_Top_Output_Name;
	public String msg_Top_Output_Time;
	public String msg_Top_Error;
	public String msg_Top_Warning;
	public String msg_Top_CmdError;

	/**
	 * The plugin goes into a static field, shared by every instance of this class.
	 */
	LBStatsConfigManager(LBStats plugin) {
		LBStatsConfigManager.plugin = plugin;
	}

	/**
	 * Relies on LBStats.fileIO already being set, since the existence check goes through it.
	 */
	public void loadConfig() {
		// Check if there is a config file in $plugin directory
		// if it doesnt exist, then copy the config from jar.
		// Otherwise, just load the config as usual.
		
		if (!LBStats.fileIO.checkFile(plugin.getDataFolder() + File.separator
				+ "config.yml")) {
			// File doesn't exist, so make it.
			plugin.saveResource("config.yml", true);
		} else {
			// A missing file is copied from the jar with replace set to true; saveDefaultConfig
			// leaves an existing config.yml untouched.
			plugin.saveDefaultConfig();
		}

		// load up config
		FileConfiguration config = plugin.getConfig();
		
		// Keys absent from the loaded configuration come back as null and pass unchanged into the
		// connection and reply code.
		this.SQLHost = config.getString("SQLHost");
		this.SQLPort = config.getString("SQLPort");
		this.SQLUsername = config.getString("SQLUsername");
		this.SQLPassword = config.getString("SQLPassword");
		this.SQLDatabase = config.getString("SQLDatabase");
		this.KeepAlive = config.getLong("KeepAlive");
		
		// Message keys are dot-separated paths, e.g. Messages.General.Usage is the Usage entry
		// under General under Messages.
		this.msg_NoPermission = config.getString("Messages.General.NoPermission");
		this.msg_WrongUsage = config.getString("Messages.General.Usage");
		
		this.msg_Info_Output = config.getString("Messages.Info.Output");
		this.msg_Info_Error = config.getString("Messages.Info.Error");
		this.msg_Info_CmdError = config.getString("Messages.Info.CmdError");
		
		this.msg_Playtime_Output = config.getString("Messages.Playtime.Output");
		this.msg_Playtime_Error = config.getString("Messages.Playtime.Error");
		this.msg_Playtime_CmdError = config.getString("Messages.Playtime.CmdError");
		
		this.msg_FirstSeen_Output = config.getString("Messages.FirstSeen.Output");
		this.msg_FirstSeen_Error = config.getString("Messages.FirstSeen.Error");
		this.msg_FirstSeen_CmdError = config.getString("Messages.FirstSeen.CmdError");
		
		this.msg_LastSeen_Output = config.getString("Messages.LastSeen.Output");
		this.msg_LastSeen_Error = config.getString("Messages.LastSeen.Error");
		this.msg_LastSeen_CmdError = config.getString("Messages.LastSeen.CmdError");
		
		this.msg_PlayerIP_Error = config.getString("Messages.PlayerIP.Error");
		this.msg_PlayerIP_Output = config.getString("Messages.PlayerIP.Output");
		this.msg_PlayerIP_CmdError = config.getString("Messages.PlayerIP.CmdError");
		
		// Top keys differ from their field names: ResultName and ResultTime feed
		// msg_Top_Output_Name and msg_Top_Output_Time.
		this.msg_Top_Output_Index = config.getString("Messages.Top.Output.Index");
		this.msg_Top_Output_Name = config.getString("Messages.Top.Output.ResultName");
		this.msg_Top_Output_Time = config.getString("Messages.Top.Output.ResultTime");
		this.msg_Top_Error = config.getString("Messages.Top.Error");
		this.msg_Top_Warning = config.getString("Messages.Top.Warning");
		this.msg_Top_CmdError = config.getString("Messages.Top.CmdError");
		
		this.msg_MatchIP_Checking = config.getString("Messages.MatchIP.Checking");
		this.msg_MatchIP_Output = config.getString("Messages.MatchIP.Output");
		this.msg_MatchIP_ErrorNotFound = config.getString("Messages.MatchIP.ErrorNotFound");
		this.msg_MatchIP_ErrorNoMatch = config.getString("Messages.MatchIP.ErrorNoMatch");
		this.msg_MatchIP_CmdError = config.getString("Messages.MatchIP.CmdError");
		
		log.info("[LBStats] Loaded config!");
	}
}
