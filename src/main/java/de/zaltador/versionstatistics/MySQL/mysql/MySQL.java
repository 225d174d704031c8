package de.zaltador.versionstatistics.MySQL.mysql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * Opens a connection to the MySQL database named in database.yml; the driver is the MySQL
 * Connector/J that the proxy ships to its plugins.
 */
public class MySQL {
	
	private String hostname, port, database, user, pass;
	
	public MySQL(Plugin plugin, String hostname, String port, String database, String user, String pass) {
		this.hostname = hostname;
		this.port = port;
		this.database = database;
		this.user = user;
		this.pass = pass;
	}
	
	public Connection openConnection() throws SQLException, ClassNotFoundException {
		// This class name exists only in Connector/J 8 and later; without it
		// ClassNotFoundException reaches the caller.
		Class.forName("com.mysql.cj.jdbc.Driver");
		return DriverManager.getConnection("jdbc:mysql://" + hostname + ":" + port + "/" + database + "?autoReconnect=true", user, pass);
	}
	
}
