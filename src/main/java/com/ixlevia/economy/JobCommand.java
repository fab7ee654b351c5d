/*
 * Handles the player-facing jobs command. onCommand rejects non-player senders and stops when the
 * job feature is off, then sends the first argument to the list, info, join, leave or my-jobs
 * handlers, and shows help for any other word. Every handler reads jobs and memberships through
 * one shared JobManager and sends chat lines, many built from plugin message templates whose
 * placeholders are filled before '&' colour codes are translated. onTabComplete suggests
 * subcommands, then job ids: all jobs for info and join, and only the sender's own jobs for leave.
 * Progress lines turn a running task counter into a position within the current cycle of the
 * reward's quantity.
 */
package com.ixlevia.economy;

import com.ixlevia.economy.models.Job;
import com.ixlevia.economy.models.JobReward;
import com.ixlevia.economy.models.PlayerJob;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles job related commands
 * Allows players to join and manage jobs
 */
public class JobCommand implements CommandExecutor, TabCompleter {
    /**
     * Supplies the message templates and the economy's plural currency name.
     */
    private final YLEconomy plugin;
    /**
     * Captured once at construction, so every handler and every tab completion works against the
     * same JobManager instance.
     */
    private final JobManager jobManager;

    public JobCommand(YLEconomy plugin) {
        this.plugin = plugin;
        this.jobManager = JobManager.getInstance();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders get an error and a true return; each handler needs a Player for its
        // UUID and for sending messages.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("console-command-error")));
            return true;
        }

        Player player = (Player) sender;

        // Check if jobs feature is enabled
        if (!jobManager.isEnabled()) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("feature-disabled")));
            return true;
        }
        
        // With no arguments the command acts like "list", though only after the feature check
        // above has passed.
        if (args.length == 0) {
            showJobList(player);
            return true;
        }

        // Only the subcommand is lowercased. The job argument in args[1] is passed as typed, so
        // "jobs JOIN Miner" reaches joinJob with "Miner", and its case handling is left to
        // JobManager.
        String subCommand = args[0].toLowerCase();
        switch (subCommand) {
            case "list":
                showJobList(player);
                break;
            case "info":
                // The second argument of getMessage is a default text, used when the language key
                // is absent.
                if (args.length < 2) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getMessage("job-info-usage", "Usage: /economy jobs info <job_name>")));
                    return true;
                }
                showJobInfo(player, args[1]);
                break;
            case "join":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getMessage("job-join-usage", "Usage: /economy jobs join <job_name>")));
                    return true;
                }
                joinJob(player, args[1]);
                break;
            case "leave":
                if (args.length < 2) {
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                        plugin.getMessage("job-leave-usage", "Usage: /economy jobs leave <job_name>")));
                    return true;
                }
                leaveJob(player, args[1]);
                break;
            // "my" and "myjobs" both show the player's jobs, but tab completion offers only "my".
            case "my":
            case "myjobs":
                showMyJobs(player);
                break;
            // Any unknown word, including "help", falls through to the help listing.
            default:
                showJobHelp(player);
                break;
        }

        // Every path returns true, so Bukkit never prints the command's usage text from
        // plugin.yml.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The typed prefix is lowercased before matching, so "J" and "j" both give ["join"].
        if (args.length == 1) {
            List<String> completions = Arrays.asList("list", "info", "join", "leave", "my");
            return completions.stream()
                .filter(s -> s.startsWith(args[0].toLowerCase()))
                .collect(Collectors.toList());
        }
        
        if (args.length == 2) {
            // For info and join, all job ids are suggested. The typed text is lowercased, but ids
            // are compared as stored.
            if (args[0].equalsIgnoreCase("info") || args[0].equalsIgnoreCase("join")) {
                // Get all jobs for tab completion
                List<Job> jobs = jobManager.getJobs();
                return jobs.stream()
                    .map(Job::getId) // Use ID instead of name
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
            } else if (args[0].equalsIgnoreCase("leave") && sender instanceof Player) {
                // Get player's jobs for tab completion using IDs
                Player player = (Player) sender;
                // For leave, only job ids the sender has joined are suggested. A non-player sender
                // falls through to the empty list.
                List<PlayerJob> playerJobs = jobManager.getPlayerJobs(player.getUniqueId());
                return playerJobs.stream()
                    .map(PlayerJob::getJobId) // Already returns the ID
                    .filter(s -> s.startsWith(args[1].toLowerCase()))
                    .collect(Collectors.toList());
            }
        }
        
        // An empty list, rather than null, stops Bukkit from falling back to suggesting player
        // names.
        return new ArrayList<>();
    }

    private void showJobList(Player player) {
        List<Job> jobs = jobManager.getJobs();
        // The empty case uses a fixed red message, not a language template.
        if (jobs.isEmpty()) {
            player.sendMessage(ChatColor.RED + "No jobs found.");
            return;
        }
        
        String title = plugin.getMessage("job-list-title");
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', title));
        
        for (Job job : jobs) {
            // The entry template is fetched again for each job. %job% is filled with the display
            // name, while info, join and leave look jobs up by id.
            String entry = plugin.getMessage("job-list-entry")
                .replace("%job%", job.getName())
                .replace("%description%", job.getDescription());
            
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', entry));
        }
    }

    private void showJobInfo(Player player, String jobId) {
        // Job ID is used here, not name
        Job job = jobManager.getJob(jobId);
        // An unknown id is echoed back into the %job% placeholder as the player typed it.
        if (job == null) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("job-not-exists", "Specified job not found: %job%")
                .replace("%job%", jobId)));
            return;
        }
        
        String title = plugin.getMessage("job-info-title")
            .replace("%job%", job.getName());
        player.sendMessage(ChatColor.translateAlternateColorCodes('&', title));
        
        player.sendMessage(ChatColor.YELLOW + "Description: " + ChatColor.WHITE + job.getDescription());
        player.sendMessage(ChatColor.YELLOW + "Tasks and Rewards:");
        
        // One line is sent per reward entry, in the reward map's iteration order.
        for (Map.Entry<String, JobReward> entry : job.getRewards().entrySet()) {
            JobReward reward = entry.getValue();
            
            // Format currency display
            String currency = reward.getCurrency();
            // The currency "default" is swapped for the economy's plural currency name; any other
            // value is shown as stored. The amount is printed with two decimals, so 1.5 becomes
            // "1.50".
            if (currency.equals("default")) {
                currency = plugin.getEconomy().currencyNamePlural();
            }
            
            String entryMessage = plugin.getMessage("job-info-entry")
                .replace("%task%", reward.getTaskId())
                .replace("%amount%", String.format("%.2f", reward.getAmount()))
                .replace("%currency%", currency)
                .replace("%quantity%", String.valueOf(reward.getQuantity()));
            
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', entryMessage));
        }
        
        // Membership is checked by UUID, but progress is fetched with the Player. A null PlayerJob
        // prints the joined line and skips the progress list.
        boolean hasJob = jobManager.hasJob(player.getUniqueId(), jobId);
        if (hasJob) {
            player.sendMessage(ChatColor.GREEN + "You have already joined this job.");
            
            // Show player's progress
            PlayerJob playerJob = jobManager.getPlayerJob(player, jobId);
            if (playerJob != null) {
                player.sendMessage(ChatColor.YELLOW + "Your progress:");
                
                for (Map.Entry<String, Integer> progressEntry : playerJob.getProgress().entrySet()) {
                    String taskId = progressEntry.getKey();
                    int progress = progressEntry.getValue();
                    
                    JobReward reward = job.getReward(taskId);
                    // Progress kept for a task that has no reward in this job is left out.
                    if (reward == null) continue;
                    
                    int required = reward.getQuantity();
                    // Progress is shown within the current cycle. With quantity 10, a count of 23
                    // shows 3/10; a count of 20 gives 0, which the next line turns into 10/10; a
                    // count of 0 stays 0/10. The quantity must be positive, because % by zero
                    // throws ArithmeticException.
                    int current = progress % required;
                    if (current == 0 && progress > 0) current = required;
                    
                    String progressMessage = plugin.getMessage("job-progress")
                        .replace("%current%", String.valueOf(current))
                        .replace("%required%", String.valueOf(required))
                        .replace("%percent%", String.format("%.1f", (float)current/required*100));
                    
                    player.sendMessage(ChatColor.AQUA + taskId + ": " + 
                        ChatColor.translateAlternateColorCodes('&', progressMessage));
                }
            }
        } else {
            // Players who have not joined see the join command with the id as they typed it.
            player.sendMessage(ChatColor.YELLOW + "To join: " + ChatColor.WHITE + 
                "/economy jobs join " + jobId);
        }
    }

    private void joinJob(Player player, String jobId) {
        // Job ID is used here, not name
        Job job = jobManager.getJob(jobId);
        // Checks run in order: the job exists, the player has not joined it, and the player is
        // under the limit. Only then is JobManager.joinJob called.
        if (job == null) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("job-not-found", "Job not found.")));
            return;
        }
        
        if (jobManager.hasJob(player.getUniqueId(), jobId)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("job-already-joined", "You have already joined this job.")));
            return;
        }
        
        // Check if player has reached max jobs limit
        if (jobManager.getPlayerJobs(player.getUniqueId()).size() >= jobManager.getMaxJobs()) {
            // The limit blocks at equality: with a maximum of 2 and two jobs held, the join is
            // refused. Two messages follow, the limit and the hint to leave first.
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("job-max-reached", "You have reached the maximum job limit (%max%).")
                    .replace("%max%", String.valueOf(jobManager.getMaxJobs()))));
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("job-leave-first", "You must leave an existing job before joining a new one.")));
            return;
        }
        
        // JobManager.joinJob can still report failure after every check here passes; that case
        // gets the generic failure text.
        boolean success = jobManager.joinJob(player, jobId);
        if (success) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("job-join-success").replace("%job%", job.getName())));
        } else {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("job-join-failed", "Job joining failed.")));
        }
    }

    private void leaveJob(Player player, String jobId) {
        // Job ID is used here, not name
        if (!jobManager.hasJob(player.getUniqueId(), jobId)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("job-not-joined", "You have not joined this job.")));
            return;
        }
        
        // The job is looked up before leaving so its name is available for the success message; a
        // job since removed from jobs.yml is named by its id.
        Job job = jobManager.getJob(jobId);
        // Success depends only on JobManager.leaveJob's result; a false return gives the generic
        // failure message.
        boolean success = jobManager.leaveJob(player, jobId);
        
        if (success) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("job-leave-success").replace("%job%", job != null ? job.getName() : jobId)));
        } else {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', 
                plugin.getMessage("job-leave-failed", "Job leaving failed.")));
        }
    }

    private void showMyJobs(Player player) {
        List<PlayerJob> playerJobs = jobManager.getPlayerJobs(player.getUniqueId());
        // With no memberships, the player gets a pointer to the list subcommand instead of an
        // empty header.
        if (playerJobs.isEmpty()) {
            player.sendMessage(ChatColor.RED + "You have not joined any jobs.");
            player.sendMessage(ChatColor.YELLOW + "To see jobs: " + ChatColor.WHITE + 
                "/economy jobs list");
            return;
        }
        
        player.sendMessage(ChatColor.GOLD + "===== " + ChatColor.YELLOW + "Your Jobs" + 
            ChatColor.GOLD + " =====");
        for (PlayerJob playerJob : playerJobs) {
            String jobId = playerJob.getJobId();
            // Each membership is resolved by id. A job no longer defined is listed in red with
            // "(Not Found)" and no progress lines.
            Job job = jobManager.getJob(jobId);
            
            // Display job name and description
            if (job != null) {
                player.sendMessage(ChatColor.YELLOW + "- " + ChatColor.GREEN + job.getName() + ChatColor.GRAY + " (" + job.getDescription() + ")");
                
                // Show progress for each task of this job
                for (Map.Entry<String, Integer> progressEntry : playerJob.getProgress().entrySet()) {
                    String taskId = progressEntry.getKey();
                    int progress = progressEntry.getValue();
                    
                    JobReward reward = job.getReward(taskId);
                    
                    // Skip tasks that have no reward in this job
                    if (reward == null) continue;
                    
                    // Uses the same cycle arithmetic as showJobInfo, but formats the line inline
                    // instead of through the job-progress template.
                    int required = reward.getQuantity();
                    int current = progress % required;
                    if (current == 0 && progress > 0) current = required;
                    
                    float percent = (float)current/required*100;
                    
                    player.sendMessage(ChatColor.AQUA + "  " + taskId + ": " +
                        ChatColor.WHITE + current + "/" + required +
                        ChatColor.GRAY + " (" + String.format("%.1f", percent) + "%)");
                }
            } else {
                player.sendMessage(ChatColor.YELLOW + "- " + ChatColor.RED + jobId + " (Not Found)");
            }
        }
    }

    /**
     * The help text labels the argument <job_name>, while the handlers look jobs up by id.
     */
    private void showJobHelp(Player player) {
        player.sendMessage(ChatColor.GOLD + "===== " + ChatColor.YELLOW + "Job Commands" + ChatColor.GOLD + " =====");
        player.sendMessage(ChatColor.YELLOW + "/economy jobs list " + ChatColor.GRAY + "- Lists current jobs");
        player.sendMessage(ChatColor.YELLOW + "/economy jobs info <job_name> " + ChatColor.GRAY + "- Shows job details");
        player.sendMessage(ChatColor.YELLOW + "/economy jobs join <job_name> " + ChatColor.GRAY + "- Joins a job");
        player.sendMessage(ChatColor.YELLOW + "/economy jobs leave <job_name> " + ChatColor.GRAY + "- Leaves a job");
        player.sendMessage(ChatColor.YELLOW + "/economy jobs my " + ChatColor.GRAY + "- Shows your joined jobs");
    }
}
