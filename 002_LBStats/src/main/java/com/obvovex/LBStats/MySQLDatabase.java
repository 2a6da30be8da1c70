package com.obvovex.LBStats;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MySQLDatabase {
	private final String url;
	private final String username;
	private final String password;
	private Connection connection;

	public MySQLDatabase(String host, String port, String username,
			String password, String database) {
		this.url = "jdbc:mysql://" + host + ":" + port + "/" + database;
		this.username = username;
		this.password = password;
	}

	// Throws when the database can't be reached or refuses the login
	public void open() throws SQLException {
		connection = DriverManager.getConnection(url, username, password);
	}

	public ResultSet query(String sql) throws SQLException {
		// the statement closes when the caller closes the result set
		Statement statement = connection.createStatement();
		statement.closeOnCompletion();
		return statement.executeQuery(sql);
	}

	public void close() throws SQLException {
		if (connection != null) {
			connection.close();
		}
	}
}
