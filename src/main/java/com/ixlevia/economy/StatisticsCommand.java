package com.ixlevia.economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * İstatistik ekranını açan komut: /stats [oyuncu], /ecostats ve /economy stats
 */
public class StatisticsCommand implements CommandExecutor {
    private final YLEconomy plugin;

    public StatisticsCommand(YLEconomy plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The screen opens for a player only, so the console is turned away even with a name.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("console-command-error")));
            return true;
        }

        OfflinePlayer target = (Player) sender;
        if (args.length > 0) {
            target = Bukkit.getOfflinePlayer(args[0]);
            if (!target.hasPlayedBefore()) {
                sender.sendMessage(ChatColor.translateAlternateColorCodes('&', plugin.getMessage("player-not-found")));
                return true;
            }
        }

        plugin.getStatisticsGUI().openGUI((Player) sender, target);
        return true;
    }
}
