package de.zaltador.versionstatistics.utils;

import de.zaltador.versionstatistics.VersionStatistics;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Per-player and vote storage through the plugin's single shared connection; all SQL errors are
 * printed and swallowed.
 */
public class PlayerManager {
	
	private static PlayerManager playerManager;
	
	public void loadInstance() {
		playerManager = this;
	}
	
	public static PlayerManager getInstance() {
		return playerManager;
	}
	
	/**
	 * Loads every stored UUID and checks the list in memory, so the cost grows with the table
	 * size. A failed query reports true, so a returning player is not counted again; a new player
	 * is then counted at a later login.
	 */
	public boolean isRegistered(UUID uuid) {
		
		List<UUID> uuids = new ArrayList<>();
		
		try {
			PreparedStatement ps = VersionStatistics.getInstance().getConnection().prepareStatement("SELECT * FROM Players");
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				uuids.add(UUID.fromString(rs.getString("uuid")));
			}
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
			return true;
		}
		
		if(uuids.contains(uuid)) {
			return true;
		}
		
		return false;
		
	}
	
	public void register(UUID uuid) {
		
		try {
			Statement ps1 = VersionStatistics.getInstance().getConnection().createStatement();
			ps1.executeUpdate("INSERT INTO Players (uuid) VALUES ('" + uuid.toString() + "')");
			ps1.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	public List<UUID> getRegistered() {
		
		List<UUID> uuids = new ArrayList<>();
		
		try {
			PreparedStatement ps = VersionStatistics.getInstance().getConnection().prepareStatement("SELECT * FROM Players");
			ResultSet rs = ps.executeQuery();
			while(rs.next()) {
				uuids.add(UUID.fromString(rs.getString("uuid")));
			}
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return uuids;
		
	}
	
	/**
	 * Reports whether Votes has any row; a query error also returns false, which makes startup try
	 * seeding again.
	 */
	public boolean votingStarted() {
		// With no plugin instance it reports true so that no seeding is attempted.
		if(VersionStatistics.getInstance() == null) {
			System.err.println("NULL");
			return true;
		}
		try {
			PreparedStatement ps = VersionStatistics.getInstance().getConnection().prepareStatement("SELECT * FROM Votes");
			ResultSet rs = ps.executeQuery();
			if(!rs.next()) {
				ps.close();
				return false;
			}
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Read-then-write increment, synchronized so that two logins handled at the same time on
	 * different network threads do not read the same count and lose one vote.
	 */
	public synchronized void vote(Version version) {
		
		int votes = getVotes(version) + 1;
		
		try {
			PreparedStatement ps1 = VersionStatistics.getInstance().getConnection().prepareStatement("UPDATE Votes SET votes = ? WHERE version = ?");
			ps1.setInt(1, votes);
			ps1.setString(2, version.value);
			ps1.execute();
			ps1.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns 0 when the version has no row or the query fails.
	 */
	public int getVotes(Version version) {
		
		int votes = 0;
		
		try {
			PreparedStatement ps = VersionStatistics.getInstance().getConnection().prepareStatement("SELECT votes FROM Votes WHERE version = ?");
			ps.setString(1, version.value);
			ResultSet rs = ps.executeQuery();
			if(rs.next()) {
				votes = rs.getInt("votes");
			}
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return votes;
						
	}

}
