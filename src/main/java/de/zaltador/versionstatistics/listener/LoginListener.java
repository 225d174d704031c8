package de.zaltador.versionstatistics.listener;

import de.zaltador.versionstatistics.utils.PlayerManager;
import de.zaltador.versionstatistics.utils.Version;

import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

/**
 * Counts a player's version only on their first login; later logins never change the tally. Logins
 * on different network threads are handled one at a time, so the same player is not counted twice.
 */
public class LoginListener implements Listener {
	
	@EventHandler
	public synchronized void onLogin(LoginEvent e) {
		
		Version version = null;
		
		// Protocol 47 and above counts as 1.8
		if(e.getConnection().getVersion() >= 47) {
			version = Version.VERSION_1_8_x;
		} else {
			version = Version.VERSION_1_7_x;
		}
		
		System.out.println("Logged in with version " + e.getConnection().getVersion() + " (" + version.value + ")");
		
		if(!PlayerManager.getInstance().isRegistered(e.getConnection().getUniqueId())) {
			PlayerManager.getInstance().register(e.getConnection().getUniqueId());
			PlayerManager.getInstance().vote(version);
		}
		
	}

}
