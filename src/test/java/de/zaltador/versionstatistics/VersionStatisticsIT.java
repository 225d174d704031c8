/*
 * Integration tests start the plugin in a separate JVM through StandInProxy, type console lines
 * into its standard input, then check database.yml and the Players and Votes tables over a JDBC
 * connection of their own. Each test starts with both tables dropped, so the plugin must create
 * and seed them again. The assertions expect protocol 47 to be counted under 1.8.X and protocol 46
 * under 1.7.X.
 */
package de.zaltador.versionstatistics;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged plugin jar in the stand-in proxy (stubs/) against the MariaDB of .ci/mariadb,
 * feeding its console and reading the tables.
 */
public class VersionStatisticsIT {
	
	/**
	 * JUnit gives each test a fresh folder, so database.yml is absent unless the test writes it
	 * first.
	 */
	@TempDir
	File plugins;
	
	private Connection c;
	
	@BeforeEach
	public void dropTables() throws SQLException {
		c = DriverManager.getConnection("jdbc:mysql://localhost:3306/database", "user", "pass");
		// Because both tables are dropped, the plugin's first start must create them; the host,
		// database, user and password here match the defaults the first test expects in
		// database.yml.
		c.createStatement().executeUpdate("DROP TABLE IF EXISTS Players, Votes");
	}
	
	@Test
	public void startWritesDefaultsAndSeedsVotesOnce() throws Exception {
		start();
		assertEquals(Arrays.asList("user: user", "hostname: localhost", "port: '3306'", "pass: pass", "database: database"), databaseYml());
		// The second start must not seed Votes again, so each version still appears once with 0
		// votes.
		start();
		assertEquals(Arrays.asList("1.8.X 0", "1.7.X 0"), query("SELECT version, votes FROM Votes"));
		assertEquals(Arrays.asList(), query("SELECT uuid FROM Players"));
	}
	
	@Test
	public void startKeepsGivenKeysAndStopsWithoutDatabase() throws Exception {
		new File(plugins, "VersionStatistics").mkdirs();
		// Only two keys are given, and port 1 has no server, so the plugin cannot connect; the
		// missing keys must be appended after these, with the given values kept.
		Files.write(new File(plugins, "VersionStatistics/database.yml").toPath(), Arrays.asList("port: '1'", "user: someone"));
		List<String> out = start(login(1, 47), "statistics");
		assertEquals(Arrays.asList("port: '1'", "user: someone", "hostname: localhost", "pass: pass", "database: database"), databaseYml());
		assertTrue(out.contains("Can not open connection!"), out.toString());
		// Checking for no "Exception" text means the failure is reported as a message, not as a
		// stack trace.
		assertFalse(out.toString().contains("Exception"), out.toString());
	}
	
	@Test
	public void onlyFirstLoginCounts() throws Exception {
		start(login(1, 47), login(2, 46), login(1, 47), login(2, 46));
		assertEquals(Arrays.asList("1.8.X 1", "1.7.X 1"), query("SELECT version, votes FROM Votes"));
		assertEquals(Arrays.asList(new UUID(0, 1).toString(), new UUID(0, 2).toString()), query("SELECT uuid FROM Players ORDER BY uuid"));
	}
	
	@Test
	public void loginsCountAfterTheServerDropsTheConnection() throws Exception {
		Process proxy = launch();
		PrintStream console = new PrintStream(proxy.getOutputStream(), true);
		BufferedReader out = new BufferedReader(new InputStreamReader(proxy.getInputStream()));
		console.println(login(1, 47));
		console.println("statistics");
		// Waiting for the 1.7.X bar means the first login was already handled, since commands run
		// only after earlier logins finish.
		while(!out.readLine().contains("1.7.X")) {
		}
		PreparedStatement kill = c.prepareStatement("KILL ?");
		// Kills every session of the plugin's user except this test's own, so the plugin's next
		// query meets a closed connection.
		for(String id : query("SELECT id FROM information_schema.processlist WHERE user = 'user' AND id <> CONNECTION_ID()")) {
			kill.setLong(1, Long.parseLong(id));
			kill.execute();
		}
		// Player 1 must not count again, but player 2 must, giving 1.8.X 2.
		console.println(login(1, 47));
		console.println("statistics");
		console.println(login(2, 47));
		console.close();
		// Reading to the end of output keeps the process from blocking on a full pipe before it
		// exits.
		while(out.readLine() != null) {
		}
		assertEquals(0, proxy.waitFor());
		assertEquals(Arrays.asList("1.8.X 2", "1.7.X 0"), query("SELECT version, votes FROM Votes"));
		assertEquals(Arrays.asList(new UUID(0, 1).toString(), new UUID(0, 2).toString()), query("SELECT uuid FROM Players ORDER BY uuid"));
	}
	
	@Test
	public void loginsAtOnceAllCount() throws Exception {
		// With 200 players the logins are spread across several network threads, so they run
		// concurrently.
		String[] lines = new String[200];
		for(int i=0;i<lines.length;i++) {
			lines[i] = login(i, 47);
		}
		start(lines);
		assertEquals(Arrays.asList("1.8.X 200", "1.7.X 0"), query("SELECT version, votes FROM Votes"));
	}
	
	@Test
	public void statisticsShowsShares() throws Exception {
		List<String> out = start(login(1, 47), login(2, 47), login(3, 47), login(4, 46), "statistics");
		// With 3 of 4 players on 47, the last three lines are the heading, then 75% and 25% bars.
		assertTrue(out.get(out.size() - 3).contains("Versionstatisics"));
		assertBar(out.get(out.size() - 2), "1.8.X", 75);
		assertBar(out.get(out.size() - 1), "1.7.X", 25);
	}
	
	@Test
	public void statisticsWithNoPlayersShowsGrayBars() throws Exception {
		List<String> out = start("statistics");
		assertBar(out.get(out.size() - 2), "1.8.X", 0);
		assertBar(out.get(out.size() - 1), "1.7.X", 0);
	}
	
	private void assertBar(String line, String version, int percent) {
		assertTrue(line.contains(version + " ") && line.endsWith(" " + percent + "%"), line);
		// Each bar cell is a color code followed by ';'. Splitting with limit -1 and subtracting
		// one counts cells, and green plus gray cells always total 100, e.g. 75 and 25.
		assertEquals(percent, line.split(ChatColor.GREEN + ";", -1).length - 1, line);
		assertEquals(100 - percent, line.split(ChatColor.GRAY + ";", -1).length - 1, line);
	}
	
	private String login(int player, int protocol) {
		// new UUID(0, n) gives distinct UUIDs that sort by n, which the ORDER BY uuid checks rely
		// on.
		return "login " + new UUID(0, player) + " " + protocol;
	}
	
	private List<String> databaseYml() throws Exception {
		return Files.readAllLines(new File(plugins, "VersionStatistics/database.yml").toPath());
	}
	
	private List<String> query(String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		ResultSet rs = c.createStatement().executeQuery(sql);
		while(rs.next()) {
			String row = rs.getString(1);
			// Columns are joined with spaces, so a Votes row reads as "1.8.X 0".
			for(int i=2;i<=rs.getMetaData().getColumnCount();i++) {
				row += " " + rs.getString(i);
			}
			rows.add(row);
		}
		return rows;
	}
	
	/**
	 * Starts the stand-in proxy, types the lines into its console and returns
	 * what it printed once its input ended.
	 */
	private List<String> start(String... lines) throws Exception {
		Process proxy = launch();
		PrintStream console = new PrintStream(proxy.getOutputStream());
		for(String line : lines) {
			console.println(line);
		}
		// Closing flushes the buffered lines and ends the proxy's input, which makes it exit.
		console.close();
		List<String> out = new BufferedReader(new InputStreamReader(proxy.getInputStream())).lines().collect(Collectors.toList());
		assertEquals(0, proxy.waitFor());
		return out;
	}
	
	/**
	 * Starts the stand-in proxy with the packaged jar; its errors and log come with its output.
	 */
	private Process launch() throws Exception {
		// The test classes come first, followed by the dependency classpath read from
		// target/classpath.txt.
		String classpath = "target/test-classes" + File.pathSeparator + new String(Files.readAllBytes(Paths.get("target/classpath.txt")));
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath, "StandInProxy", "target/VersionStatistics-1.0.jar", plugins.getPath()).redirectErrorStream(true).start();
	}
	
}
