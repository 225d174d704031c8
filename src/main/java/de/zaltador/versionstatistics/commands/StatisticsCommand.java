package de.zaltador.versionstatistics.commands;

import de.zaltador.versionstatistics.utils.PlayerManager;
import de.zaltador.versionstatistics.utils.Version;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.plugin.Command;

/**
 * Prints a percentage bar per version, measured against the number of registered players.
 */
public class StatisticsCommand extends Command {

	public StatisticsCommand() {
		super("statistics");
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		
		sender.sendMessage(new ComponentBuilder("    Versionstatisics    ").color(ChatColor.AQUA).bold(true).create());

		// With no registered players max is 0, and getGraphic shows each version at 0%.
		int max = PlayerManager.getInstance().getRegistered().size();
		
		for(Version version : Version.values()) {
			sender.sendMessage(new ComponentBuilder(getGraphic(version, max)).create());
		}
		
	}
	
	private String getGraphic(Version version, int max) {
		
		double votes = PlayerManager.getInstance().getVotes(version);
		
		// onePercent is one percent of the player count; percent is the version's share in whole
		// percent, so the bar has 100 segments, e.g. 3 votes of 12 players gives 0.12 steps and 25.0.
		double onePercent = max / 100.0;
		double percent = max == 0 ? 0 : Math.round(votes / onePercent);
		
		String graphic = "";
		
		// One bar segment per percent: green for the share, gray for the rest
		for(int i=0;i<percent;i++) {
			graphic += ChatColor.GREEN + ";";
		}
		// An exact 100 share skips the gray part entirely.
		if(percent != 100.0) {
			double other = 100.0 - percent;
			for(int i=0;i<other;i++) {
				graphic += ChatColor.GRAY + ";";
			}
		}
		
		return ChatColor.AQUA + version.value + " " + graphic + ChatColor.YELLOW + " " + Math.round(percent) + "%";
		
	}

}
