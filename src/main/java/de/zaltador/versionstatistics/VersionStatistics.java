/*
 * Reads the database settings from database.yml in the plugin folder, writing a default for each
 * missing key, then opens one MySQL connection that the other classes reach through the static
 * instance. The order in onEnable matters: the instance is set first, the settings are loaded
 * before the connection opens, and the PlayerManager exists before setUpMySQL, which asks it
 * whether votes were already seeded. Only when the connection opened are the login listener and
 * the statistics command registered.
 */
package de.zaltador.versionstatistics;

import de.zaltador.versionstatistics.MySQL.mysql.MySQL;
import de.zaltador.versionstatistics.commands.StatisticsCommand;
import de.zaltador.versionstatistics.listener.LoginListener;
import de.zaltador.versionstatistics.utils.PlayerManager;
import de.zaltador.versionstatistics.utils.Version;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class VersionStatistics extends Plugin {

	private String hostname, port, database, user, pass;
	
	private MySQL mySQL;
	private static VersionStatistics versionStatistics;
	private Connection c;
	private PlayerManager playerManager;
	
	@Override
	public void onEnable() {
		
		// Must come before setUpMySQL: votingStarted reads getInstance() and returns true on null,
		// which would skip seeding the Votes table.
		versionStatistics = this;
		loadFile();
		
		playerManager = new PlayerManager();
		playerManager.loadInstance();
		
		setUpMySQL();
		// Without a connection nothing can be counted or shown, so nothing is registered.
		if(c == null) {
			return;
		}
		registerListener();
		registerCommands();
		
	}
	
	public static VersionStatistics getInstance() {
		return versionStatistics;
	}
	
	public Connection getConnection() {
		return c;
	}
	
	private void registerListener() {
		ProxyServer.getInstance().getPluginManager().registerListener(this, new LoginListener());
	}
	
	private void registerCommands() {
		ProxyServer.getInstance().getPluginManager().registerCommand(this, new StatisticsCommand());
	}
	
	private void loadFile() {
		if(!getDataFolder().exists()) {
			getDataFolder().mkdir();
		}
		
		// The file is created empty if absent, so the load below always has a file and every key
		// then takes its default.
		File file = new File(getDataFolder().getPath(), "database.yml");
		
		if(!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
				
		Configuration configuration;
		try {
			configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(file);
			
			// Each default is set only for a key with no value, so settings already edited by hand
			// are kept.
			if(configuration.get("user") == null) {
				configuration.set("user", "user");
			}
			if(configuration.get("hostname") == null) {
				configuration.set("hostname", "localhost");
			}
			if(configuration.get("port") == null) {
				configuration.set("port", "3306");
			}
			if(configuration.get("pass") == null) {
				configuration.set("pass", "pass");
			}
			if(configuration.get("database") == null) {
				configuration.set("database", "database");
			}
			
			// Saving writes any added defaults back, so the file lists every key for editing.
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, file);
			
			hostname = configuration.getString("hostname");
			port = configuration.getString("port");
			database = configuration.getString("database");
			user = configuration.getString("user");
			pass = configuration.getString("pass");
			
		} catch (IOException e) {
			// On a read failure the five fields stay null and are passed to MySQL unchanged.
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the shared connection and creates both tables; on a failed open, c stays null and
	 * nothing else is done.
	 */
	private void setUpMySQL() {
		mySQL = new MySQL(this, hostname, port, database, user, pass);
		try {
			c = mySQL.openConnection();
		} catch (SQLException e) {
			System.err.println("Can not open connection!");
			return;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return;
		}
		try {
			Statement statement = c.createStatement();
			statement.executeUpdate("CREATE TABLE IF NOT EXISTS Players (uuid VARCHAR(45))");
			// vote updates a row by its version, so each version needs a row here before any vote
			// can be counted.
			statement.executeUpdate("CREATE TABLE IF NOT EXISTS Votes (version VARCHAR(45), votes INTEGER)");
			statement.close();
		} catch (SQLException e) {
			System.err.println("Can not create table!");
		}
		
		// Seed one row per version with zero votes on first start
		if(!playerManager.votingStarted()) {
			for(Version version : Version.values()) {
				try {
					Statement ps1 = c.createStatement();
					ps1.executeUpdate("INSERT INTO Votes (version, votes) VALUES ('" + version.value + "', '" + 0 + "')");
					ps1.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
	}
	
}
