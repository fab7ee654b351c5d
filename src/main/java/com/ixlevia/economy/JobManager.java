package com.ixlevia.economy;

import com.ixlevia.economy.models.Job;
import com.ixlevia.economy.models.JobReward;
import com.ixlevia.economy.models.PlayerJob;
import com.ixlevia.economy.models.Transaction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.Block;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerFishEvent;
import org.bukkit.event.player.PlayerHarvestBlockEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Manages the jobs system for YLEconomy
 */
public class JobManager implements Listener {
    private static JobManager instance;
    private final YLEconomy plugin;
    
    // Job data
    private Map<String, Job> jobs;
    /**
     * A ConcurrentHashMap, because the async saves read it while event handlers on the main thread
     * change it. The inner lists are CopyOnWriteArrayLists for the same reason.
     */
    private Map<UUID, List<PlayerJob>> playerJobs;
    
    // Cache yapısı için materyal ID'leri
    private Map<String, String> materialIdCache;
    private Map<EntityType, String> entityIdCache;
    
    // File management
    private File jobsConfigFile;
    private FileConfiguration jobsConfig;
    private File playerJobsDataFile;
    private YamlConfiguration playerJobsData;
    
    // Config values
    private boolean enabled;
    private int cooldown;
    private int maxJobs;
    private boolean disableInCreative;
    private boolean debug;
    private boolean useCache;
    private String materialRegex;
    private String entityRegex;
    
    // Performance settings
    private boolean asyncSave;
    private boolean transactionLogging;
    private boolean trackEarnings;
    private boolean trackCompletedTasks;
    private boolean resetStatsOnLeave;
    
    // Level settings
    private double baseExpPerTask;
    private double experiencePerLevel;
    
    // İksir üreten oyuncuları takip etmek için
    private Map<Block, UUID> activePotionBrewers = new HashMap<>();
    
    // Group settings
    private boolean groupsEnabled = false;
    private Map<String, JobGroup> jobGroups = new LinkedHashMap<>();
    
    /**
     * Job group for applying multipliers based on permissions
     */
    private class JobGroup {
        private final String id;
        private final String displayName;
        private final String permission;
        private final double moneyMultiplier;
        private final double expMultiplier;
        private final double cooldownReduction;
        
        /**
         * displayName falls back to the id with its first letter in upper case and underscores
         * turned to spaces. For example, "deep_sea" becomes "Deep sea". That fallback needs a
         * non-empty id.
         */
        public JobGroup(String id, String displayName, String permission, double moneyMultiplier, double expMultiplier, double cooldownReduction) {
            this.id = id;
            this.displayName = displayName != null && !displayName.isEmpty() ? 
                    displayName : id.substring(0, 1).toUpperCase() + id.substring(1).replace("_", " ");
            this.permission = permission;
            this.moneyMultiplier = moneyMultiplier;
            this.expMultiplier = expMultiplier;
            // A value of 1.5 becomes 1 and -0.2 becomes 0, so the reduction is always a fraction
            // between 0 and 1.
            this.cooldownReduction = Math.max(0, Math.min(1, cooldownReduction)); // 0-1 arasında olmalı
        }
        
        public JobGroup(String id, String permission, double moneyMultiplier, double expMultiplier, double cooldownReduction) {
            this(id, null, permission, moneyMultiplier, expMultiplier, cooldownReduction);
        }
        
        public String getId() {
            return id;
        }
        
        public String getDisplayName() {
            return displayName;
        }
        
        public String getPermission() {
            return permission;
        }
        
        public double getMoneyMultiplier() {
            return moneyMultiplier;
        }
        
        public double getExpMultiplier() {
            return expMultiplier;
        }
        
        public double getCooldownReduction() {
            return cooldownReduction;
        }
    }
    
    /**
     * Sınıfın singleton örneğini başlatır
     * @param plugin YLEconomy plugin referansı
     * @return JobManager örneği
     */
    public static JobManager initialize(YLEconomy plugin) {
        // The first call wins. Later calls return the existing instance and ignore their plugin
        // argument.
        if (instance == null) {
            instance = new JobManager(plugin);
        }
        return instance;
    }
    
    /**
     * Mevcut JobManager örneğini döndürür
     * @return JobManager örneği
     */
    public static JobManager getInstance() {
        return instance;
    }
    
    /**
     * Creates a new instance of JobManager
     * @param plugin YLEconomy plugin reference
     */
    private JobManager(YLEconomy plugin) {
        this.plugin = plugin;
        this.jobs = new HashMap<>();
        this.playerJobs = new ConcurrentHashMap<>();
        this.materialIdCache = new HashMap<>();
        this.entityIdCache = new HashMap<>();
        
        // Setup jobs configuration file
        this.jobsConfigFile = new File(plugin.getDataFolder(), "jobs.yml");
        if (!jobsConfigFile.exists()) {
            // Copies the bundled default jobs.yml only when none exists, so edits made by the
            // server owner are kept.
            plugin.saveResource("jobs.yml", false);
        }
        this.jobsConfig = YamlConfiguration.loadConfiguration(jobsConfigFile);
        
        // Setup player jobs data file
        this.playerJobsDataFile = new File(plugin.getDataFolder(), "player_jobs.yml");
        if (!playerJobsDataFile.exists()) {
            try {
                // If creation fails, loading below yields an empty configuration and the system
                // starts with no player data.
                playerJobsDataFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().severe("Could not create player_jobs.yml file: " + e.getMessage());
            }
        }
        this.playerJobsData = YamlConfiguration.loadConfiguration(playerJobsDataFile);
        
        // Load config values
        this.enabled = plugin.getConfig().getBoolean("jobs.enabled", false);
        
        // Returning here leaves the settings at their Java defaults, with no jobs loaded, no
        // listener registered and no auto-save scheduled. Every public action then returns early
        // on the enabled flag.
        if (!enabled) {
            plugin.getLogger().info("Jobs system disabled.");
            return;
        }
        
        // The cooldown is in seconds, and processJob multiplies it by 1000 for comparison with
        // millisecond timestamps.
        this.cooldown = jobsConfig.getInt("settings.cooldown", 60);
        this.maxJobs = jobsConfig.getInt("settings.max-jobs", 3);
        this.disableInCreative = jobsConfig.getBoolean("settings.disable-in-creative", true);
        this.debug = jobsConfig.getBoolean("settings.debug-mode", false);
        this.useCache = jobsConfig.getBoolean("settings.use-cache", true);
        this.materialRegex = jobsConfig.getString("settings.material-regex", "^minecraft:[a-z_]+$");
        
        // Performans ayarlarını yükle
        this.asyncSave = jobsConfig.getBoolean("settings.async-save", true);
        this.transactionLogging = jobsConfig.getBoolean("settings.transaction-logging", true);
        
        // Statistics ayarlarını yükle
        ConfigurationSection statsSection = jobsConfig.getConfigurationSection("settings.statistics");
        // Without a statistics section, earnings and completed tasks are tracked and nothing is
        // reset on leave.
        if (statsSection != null) {
            this.trackEarnings = statsSection.getBoolean("track-earnings", true);
            this.trackCompletedTasks = statsSection.getBoolean("track-completed-tasks", true);
            this.resetStatsOnLeave = statsSection.getBoolean("reset-on-leave", false);
        } else {
            this.trackEarnings = true;
            this.trackCompletedTasks = true;
            this.resetStatsOnLeave = false;
        }
        this.entityRegex = jobsConfig.getString("settings.entity-regex", "^minecraft:[a-z_]+$");
        
        // Level ayarlarını yükle
        baseExpPerTask = jobsConfig.getDouble("settings.base-exp-per-task", 1.0);
        experiencePerLevel = jobsConfig.getDouble("settings.experience-per-level", 100.0);
        
        // Grup ayarlarını yükle: every subsection of "groups" is a group, kept in file order
        ConfigurationSection groupsSection = jobsConfig.getConfigurationSection("groups");
        if (groupsSection != null) {
            this.groupsEnabled = groupsSection.getBoolean("enabled", false);
            for (String groupId : groupsSection.getKeys(false)) {
                ConfigurationSection groupSection = groupsSection.getConfigurationSection(groupId);
                if (groupSection == null) continue;
                
                jobGroups.put(groupId, new JobGroup(groupId,
                        groupSection.getString("display-name"),
                        groupSection.getString("permission", "yleconomy.group." + groupId),
                        groupSection.getDouble("money-multiplier", 1.0),
                        groupSection.getDouble("exp-multiplier", 1.0),
                        groupSection.getDouble("cooldown-reduction", 0.0)));
            }
        }
        
        // Load jobs and player data
        loadJobs();
        // Jobs load before player data. Player entries for job ids that are not loaded are still
        // read in.
        loadPlayerData();
        
        // Register events
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
        
        // Schedule auto-save task
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs every 6000 ticks, which is five minutes at 20 ticks per second, with the
                // first run after five minutes.
                savePlayerData();
            }
        }.runTaskTimerAsynchronously(plugin, 6000L, 6000L); // Save every 5 minutes
        
        plugin.getLogger().info("Jobs system enabled. Loaded " + jobs.size() + " jobs with " + 
                jobs.values().stream().mapToInt(job -> job.getRewards().size()).sum() + 
                " total rewards. Cache: " + (useCache ? "enabled" : "disabled") + 
                ", Async save: " + (asyncSave ? "enabled" : "disabled") + 
                ", Transaction logging: " + (transactionLogging ? "enabled" : "disabled"));
    }
    
    /**
     * Loads jobs from the jobs.yml file
     */
    private void loadJobs() {
        ConfigurationSection jobsSection = jobsConfig.getConfigurationSection("jobs");
        if (jobsSection == null) {
            plugin.getLogger().warning("No jobs found in jobs.yml");
            return;
        }
        
        // Job ids keep their case from jobs.yml. Lookups by job id are exact and case-sensitive.
        for (String jobId : jobsSection.getKeys(false)) {
            ConfigurationSection jobSection = jobsSection.getConfigurationSection(jobId);
            if (jobSection == null) continue;
            
            String name = jobSection.getString("name", jobId);
            String description = jobSection.getString("description", "");
            Job job = new Job(jobId, name, description);
            
            // Seviye çarpanını yükle
            double levelMultiplier = jobSection.getDouble("level-multiplier", 0.0);
            // The default of 0.0 turns off level scaling for this job.
            job.setLevelMultiplier(levelMultiplier);
            
            // Load rewards
            ConfigurationSection rewardsSection = jobSection.getConfigurationSection("rewards");
            if (rewardsSection != null) {
                for (String taskId : rewardsSection.getKeys(false)) {
                    ConfigurationSection rewardSection = rewardsSection.getConfigurationSection(taskId);
                    if (rewardSection == null) continue;
                    
                    // Task ID'yi küçük harfe çevir
                    String normalizedTaskId = taskId.toLowerCase();
                    
                    // A missing amount pays 0, and a missing quantity, or one below 1, means every
                    // single action completes the task.
                    double amount = rewardSection.getDouble("amount", 0);
                    String currency = rewardSection.getString("currency", "default");
                    int quantity = Math.max(1, rewardSection.getInt("quantity", 1));
                    String message = rewardSection.getString("message", "");
                    
                    // Task ids are stored lowercased, which is why the lookups in processJobTask
                    // and processJob lowercase their input.
                    JobReward reward = new JobReward(normalizedTaskId, amount, currency, quantity, message);
                    job.addReward(reward);
                    
                    if (debug) {
                        plugin.getLogger().info("Loaded job reward: " + jobId + " - " + normalizedTaskId + 
                                " (" + amount + " " + currency + " per " + quantity + ")");
                    }
                }
            }
            
            // A repeated job id replaces the earlier job.
            jobs.put(jobId, job);
        }
        
        if (debug)
            plugin.getLogger().info("Job yükleme tamamlandı. Toplam " + jobs.size() + " iş yüklendi.");
    }
    
    /**
     * Loads player job data from the player_jobs.yml file
     */
    private void loadPlayerData() {
        for (String playerIdStr : playerJobsData.getKeys(false)) {
            try {
                // A top-level key that is not a UUID throws here. The catch below skips that
                // player with a warning and goes on with the rest.
                UUID playerId = UUID.fromString(playerIdStr);
                ConfigurationSection playerSection = playerJobsData.getConfigurationSection(playerIdStr);
                if (playerSection == null) continue;
                
                List<PlayerJob> playerJobsList = new CopyOnWriteArrayList<>();
                
                for (String jobId : playerSection.getKeys(false)) {
                    ConfigurationSection jobSection = playerSection.getConfigurationSection(jobId);
                    if (jobSection == null) continue;
                    
                    double totalEarnings = jobSection.getDouble("totalEarnings", 0);
                    int completedTasks = jobSection.getInt("completedTasks", 0);
                    long lastRewardTime = jobSection.getLong("lastRewardTime", 0);
                    // A missing lastActiveTime counts as active at load time. A missing
                    // lastRewardTime of 0 means the first cooldown check treats the cooldown as
                    // already over.
                    long lastActiveTime = jobSection.getLong("lastActiveTime", System.currentTimeMillis());
                    
                    // Level ve deneyim bilgisini yükle
                    int level = jobSection.getInt("level", 1);
                    double experience = jobSection.getDouble("experience", 0);
                    
                    // Missing level and experience start the player at level 1 with no experience.
                    PlayerJob playerJob = new PlayerJob(playerId, jobId, level, experience, totalEarnings, completedTasks, lastRewardTime);
                    playerJob.setLastActiveTime(lastActiveTime);
                    
                    // Task progress
                    ConfigurationSection progressSection = jobSection.getConfigurationSection("progress");
                    if (progressSection != null) {
                        for (String taskId : progressSection.getKeys(false)) {
                            int progress = progressSection.getInt(taskId, 0);
                            playerJob.updateProgress(taskId, progress);
                        }
                    }
                    
                    playerJobsList.add(playerJob);
                }
                
                // A player whose section holds no job subsections gets no map entry.
                if (!playerJobsList.isEmpty()) {
                    playerJobs.put(playerId, playerJobsList);
                }
            } catch (IllegalArgumentException e) {
                plugin.getLogger().warning("Invalid UUID in player_jobs.yml: " + playerIdStr);
            }
        }
        
        if (debug)
            plugin.getLogger().info("Loaded jobs data for " + playerJobs.size() + " players.");
    }
    
    /**
     * Saves player job data to the player_jobs.yml file
     */
    public void savePlayerData() {
        // Builds a fresh document from memory and overwrites the whole file. Any player or job
        // missing from memory is dropped from disk.
        Runnable saveTask = () -> {
            YamlConfiguration config = new YamlConfiguration();
            
            // Iteration over the ConcurrentHashMap is weakly consistent. A join that happens
            // during an async save may or may not be written by that save.
            for (Map.Entry<UUID, List<PlayerJob>> entry : playerJobs.entrySet()) {
                UUID playerId = entry.getKey();
                List<PlayerJob> jobs = entry.getValue();
                
                // Players with no jobs are left out of the file, and loading never creates entries
                // for them.
                if (jobs.isEmpty()) continue;
                
                ConfigurationSection playerSection = config.createSection(playerId.toString());
                
                for (PlayerJob job : jobs) {
                    ConfigurationSection jobSection = playerSection.createSection(job.getJobId());
                    
                    // Save task progress
                    ConfigurationSection progressSection = jobSection.createSection("progress");
                    for (Map.Entry<String, Integer> progressEntry : job.getProgress().entrySet()) {
                        progressSection.set(progressEntry.getKey(), progressEntry.getValue());
                    }
                    
                    jobSection.set("lastRewardTime", job.getLastRewardTime());
                    jobSection.set("lastActiveTime", job.getLastActiveTime());
                    
                    // Seviye ve deneyim bilgisini kaydet
                    jobSection.set("level", job.getLevel());
                    jobSection.set("experience", job.getExperience());
                    
                    // Toplam kazanci sadece istatistikler etkinse kaydet
                    if (trackEarnings) {
                        // With earnings tracking off, the key is omitted, and the next load reads
                        // totalEarnings as 0. The same holds for completedTasks below.
                        jobSection.set("totalEarnings", job.getTotalEarnings());
                    }
                    
                    // Tamamlanan gorevleri sadece istatistikler etkinse kaydet
                    if (trackCompletedTasks) {
                        jobSection.set("completedTasks", job.getCompletedTasks());
                    }
                }
            }
            
            try {
                config.save(playerJobsDataFile);
                if (debug) {
                    plugin.getLogger().info("Saved player jobs data to " + playerJobsDataFile.getName());
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Could not save player_jobs.yml: " + e.getMessage());
            }
        };
        
        // Asenkron kaydetme ayarini kontrol et
        if (asyncSave && plugin.isEnabled()) {
            // Bukkit refuses tasks from a disabled plugin, so during shutdown the save runs on the
            // calling thread. The auto-save timer is already async, so from there this can queue a
            // second async task.
            Bukkit.getScheduler().runTaskAsynchronously(plugin, saveTask);
        } else {
            saveTask.run();
        }
    }
    
    /**
     * Checks if the jobs system is enabled
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Gets the cooldown time in seconds
     * @return cooldown time in seconds
     */
    public int getCooldown() {
        return cooldown;
    }
    
    /**
     * Gets the maximum number of jobs a player can join
     * @return max jobs
     */
    public int getMaxJobs() {
        return maxJobs;
    }
    
    /**
     * Checks if jobs are disabled in creative mode
     * @return true if disabled in creative
     */
    public boolean isDisabledInCreative() {
        return disableInCreative;
    }
    
    /**
     * Gets all available jobs
     * @return list of jobs
     */
    public List<Job> getJobs() {
        // Returns a copy, so callers cannot add or remove jobs through it. The Job objects
        // themselves are shared.
        return new ArrayList<>(jobs.values());
    }
    
    /**
     * Gets a job by its ID
     * @param jobId the job ID
     * @return the job, or null if not found
     */
    public Job getJob(String jobId) {
        return jobs.get(jobId);
    }
    
    /**
     * Gets all jobs a player has joined
     * @param playerId the player's UUID
     * @return list of player jobs
     */
    public List<PlayerJob> getPlayerJobs(UUID playerId) {
        // For a known player this is the live stored list, so changes to it change the stored
        // data. For an unknown player it is a new list that is not stored.
        return playerJobs.getOrDefault(playerId, new CopyOnWriteArrayList<>());
    }
    
    /**
     * Checks if a player has a specific job
     * @param playerId the player's UUID
     * @param jobId the job ID
     * @return true if player has the job
     */
    public boolean hasJob(UUID playerId, String jobId) {
        List<PlayerJob> playerJobsList = getPlayerJobs(playerId);
        for (PlayerJob playerJob : playerJobsList) {
            if (playerJob.getJobId().equals(jobId)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Makes a player join a job
     * @param player the player
     * @param jobId the job ID
     * @return true if successful
     */
    public boolean joinJob(Player player, String jobId) {
        if (!enabled) return false;
        
        Job job = jobs.get(jobId);
        if (job == null) return false;
        
        UUID playerId = player.getUniqueId();
        List<PlayerJob> playerJobsList = getPlayerJobs(playerId);
        
        // Checked before the size limit, so joining a job already held returns false even at the
        // limit.
        if (hasJob(playerId, jobId)) return false;
        // A limit of 0 or below blocks every join.
        if (playerJobsList.size() >= maxJobs) return false;
        
        PlayerJob playerJob = new PlayerJob(playerId, jobId);
        // İlk katılım zamanını ayarla
        playerJob.setLastActiveTime(System.currentTimeMillis());
        playerJobsList.add(playerJob);
        // Needed for a first job, because the list from getPlayerJobs is not yet in the map. For
        // an existing player it re-puts the same list.
        playerJobs.put(playerId, playerJobsList);
        
        savePlayerData();
        
        if (debug) {
            plugin.getLogger().info("Player " + player.getName() + " joined job: " + jobId);
        }
        
        return true;
    }
    
    /**
     * Makes a player leave a job
     * @param player the player
     * @param jobId the job ID
     * @return true if successful
     */
    public boolean leaveJob(Player player, String jobId) {
        if (!enabled) return false;
        
        UUID playerId = player.getUniqueId();
        List<PlayerJob> playerJobsList = getPlayerJobs(playerId);
        
        PlayerJob jobToRemove = null;
        for (PlayerJob playerJob : playerJobsList) {
            if (playerJob.getJobId().equals(jobId)) {
                jobToRemove = playerJob;
                break;
            }
        }
        
        if (jobToRemove != null) {
            // Removes from the stored list in place. A player left with no jobs keeps an empty
            // list in memory, and the next save omits that player from the file.
            playerJobsList.remove(jobToRemove);
            savePlayerData();
            
            if (debug) {
                plugin.getLogger().info("Player " + player.getName() + " left job: " + jobId);
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Gets a player job by job ID
     * @param player the player
     * @param jobId the job ID
     * @return the player job, or null if not found
     */
    public PlayerJob getPlayerJob(OfflinePlayer player, String jobId) {
        UUID playerId = player.getUniqueId();
        List<PlayerJob> playerJobsList = getPlayerJobs(playerId);
        
        for (PlayerJob playerJob : playerJobsList) {
            if (playerJob.getJobId().equals(jobId)) {
                return playerJob;
            }
        }
        
        return null;
    }
    
    /**
     * Gets the material ID from a material
     * @param material the material
     * @return the material ID
     */
    private String getMaterialId(Material material) {
        if (!useCache) {
            return material.getKey().toString().toLowerCase();
        }
        
        // The cache is keyed by the enum name. If the namespaced key cannot be read, it falls back
        // to "minecraft:" plus the lowercased name, and that fallback is cached too.
        String materialId = materialIdCache.computeIfAbsent(material.name(), k -> {
            try {
                return material.getKey().toString().toLowerCase();
            } catch (Exception e) {
                if (debug) {
                    plugin.getLogger().warning("Material ID alınamadı: " + material.name() + ": " + e.getMessage());
                }
                return "minecraft:" + material.name().toLowerCase();
            }
        });
        
        // Boş ID kontrolü
        if (materialId == null || materialId.isEmpty()) {
            if (debug) {
                plugin.getLogger().warning("Boş material ID tespit edildi: " + material.name() + ", manuel key oluşturuluyor.");
            }
            // The same fallback format as above, so configured ids such as "minecraft:stone" still
            // match.
            materialId = "minecraft:" + material.name().toLowerCase();
        }
        
        // Debug durumunda regex kontrolü yapma, sadece loglama yap
        if (debug && !materialId.startsWith("minecraft:")) {
            plugin.getLogger().warning("Standart olmayan material ID: " + materialId + " (" + material.name() + ")" + ", bu iş sistemi sorunlarına yol açabilir.");
        }
        
        return materialId;
    }
    
    /**
     * Gets the entity ID from an entity type
     * @param entityType the entity type
     * @return the entity ID
     */
    private String getEntityId(EntityType entityType) {
        if (!useCache) {
            return entityType.getKey().toString().toLowerCase();
        }
        
        // Works the same way as the material cache, but is keyed by the EntityType itself.
        String entityId = entityIdCache.computeIfAbsent(entityType, k -> {
            try {
                return entityType.getKey().toString().toLowerCase();
            } catch (Exception e) {
                if (debug) {
                    plugin.getLogger().warning("Entity ID alınamadı: " + entityType.name() + ": " + e.getMessage());
                }
                return "minecraft:" + entityType.name().toLowerCase();
            }
        });
        
        // Boş ID kontrolü
        if (entityId == null || entityId.isEmpty()) {
            if (debug) {
                plugin.getLogger().warning("Boş entity ID tespit edildi: " + entityType.name() + ", manuel key oluşturuluyor.");
            }
            entityId = "minecraft:" + entityType.name().toLowerCase();
        }
        
        // Debug durumunda regex kontrolü yapma, sadece loglama yap
        if (debug && !entityId.startsWith("minecraft:")) {
            plugin.getLogger().warning("Standart olmayan entity ID: " + entityId + " (" + entityType.name() + ")" + ", bu iş sistemi sorunlarına yol açabilir.");
        }
        
        return entityId;
    }
    
    /**
     * Processes job progress for a player (e.g., when breaking a block)
     * @param player the player
     * @param taskId the task ID (e.g., block ID)
     * @param count the count
     */
    public void processJobTask(Player player, String taskId, int count) {
        // A count of zero or less and a null task id are ignored before any lookup.
        if (!enabled || count <= 0 || taskId == null) return;
        
        if (debug) {
            plugin.getLogger().info("İş görevi işleniyor - Oyuncu: " + player.getName() + ", Görev: " + taskId + ", Miktar: " + count);
        }
        
        UUID playerId = player.getUniqueId();
        // For a player with no stored jobs this is a fresh empty list, so the method returns at
        // the next check.
        List<PlayerJob> playerJobsList = getPlayerJobs(playerId);
        
        if (playerJobsList.isEmpty()) {
            if (debug) {
                plugin.getLogger().info("Oyuncu " + player.getName() + " hiçbir işe katılmamış.");
            }
            return;
        }
        
        // ID'yi normalleştir - küçük harfe dönüştür
        String normalizedTaskId = taskId.toLowerCase();
        boolean anyJobProcessed = false;
        
        for (PlayerJob playerJob : playerJobsList) {
            String jobId = playerJob.getJobId();
            Job job = jobs.get(jobId);
            
            // Skips entries whose job id no longer exists in jobs.yml. Such entries are still kept
            // in the player's list and saved.
            if (job == null) continue;
            
            // İş tanımında görevi ara
            boolean foundReward = false;
            
            // Önce tam eşleşmeyi kontrol et
            JobReward reward = job.getReward(normalizedTaskId);
            
            // When there is no exact match, a reward whose id differs from the task id only by the
            // namespace is used. For example, a reward keyed "oak_log" matches "minecraft:oak_log",
            // but not "minecraft:stripped_oak_log". Each event pays at most one reward per job.
            if (reward == null) {
                // Tam eşleşme bulunamadıysa kısmi eşleşme yapmayı dene
                for (JobReward r : job.getRewards().values()) {
                    String rewardId = r.getTaskId().toLowerCase();
                    
                    // Yalnızca ad alanı farklıysa kullan
                    if (normalizedTaskId.endsWith(":" + rewardId) || rewardId.endsWith(":" + normalizedTaskId)) {
                        reward = r;
                        foundReward = true;
                        
                        if (debug) {
                            plugin.getLogger().info("Kısmi eşleşme bulundu: " + normalizedTaskId + " -> " + rewardId);
                        }
                        break;
                    }
                }
            } else {
                foundReward = true;
            }
            
            // Eğer uygun ödül bulunamadıysa bu işi atla
            if (!foundReward) continue;
            
            // İşi işle
            anyJobProcessed = true;
            // The matched reward's own id is passed on, so the lookup inside processJob finds it
            // directly. Progress is stored under that id, not under the raw task id.
            double earnedAmount = processJob(player, playerJob, reward.getTaskId(), count);
            
            // İş ilerlemesini ve durumunu logla
            if (debug) {
                int currentProgress = playerJob.getTaskProgress(reward.getTaskId());
                int requiredAmount = reward.getQuantity();
                int remainingCooldown = playerJob.getRemainingCooldown(cooldown);
                
                String status = earnedAmount > 0 ? "Ödül verildi" : "Sadece ilerleme kaydedildi";
                
                plugin.getLogger().info(String.format(
                    "İş ilerlemesi güncellendi - Oyuncu: %s, İş: %s, Görev: %s, Durum: %d/%d, Kazanç: %.2f, Cooldown: %d saniye, Sonuç: %s", 
                    player.getName(), job.getName(), reward.getTaskId(), 
                    currentProgress, requiredAmount, earnedAmount, remainingCooldown, status
                ));
            }
        }
        
        // Debug bilgisi - hiçbir iş işlenmezse logla
        if (!anyJobProcessed && debug) {
            plugin.getLogger().info("Oyuncu " + player.getName() + ", görev: " + normalizedTaskId + " için hiçbir iş tanımı bulunamadı veya uygun bir iş yoktu.");
        }
    }
    
    /**
     * Processes a job task for a player
     * @param player the player
     * @param playerJob the player's job
     * @param taskId the task ID
     * @param count the count of completed tasks
     * @return the reward amount
     */
    public double processJob(Player player, PlayerJob playerJob, String taskId, int count) {
        if (!enabled || count <= 0) return 0;
        
        // Check for creative mode
        if (disableInCreative && player.getGameMode() == GameMode.CREATIVE) {
            return 0;
        }
        
        Job job = jobs.get(playerJob.getJobId());
        if (job == null) return 0;
        
        // Callers inside this class pass an id that already matched a reward. The lowercase and
        // partial fallbacks only matter for outside callers.
        JobReward reward = job.getReward(taskId);
        
        // Ödül bulunamazsa taskId'yi normalleştir ve tekrar dene
        if (reward == null) {
            // Farklı formatları dene
            String normalizedTaskId = taskId.toLowerCase();
            reward = job.getReward(normalizedTaskId);
            
            if (reward == null) {
                // Kısmi eşleşme deneme
                for (JobReward r : job.getRewards().values()) {
                    String rewardId = r.getTaskId().toLowerCase();
                    // The same namespace-only rule as processJobTask.
                    if (normalizedTaskId.endsWith(":" + rewardId) || rewardId.endsWith(":" + normalizedTaskId)) {
                        reward = r;
                        if (debug) {
                            plugin.getLogger().info("processJob içinde kısmi eşleşme: " + normalizedTaskId + " -> " + rewardId);
                        }
                        break;
                    }
                }
            }
            
            if (reward == null) {
                if (debug) {
                    plugin.getLogger().info("Hiçbir ödül bulunamadı: " + taskId);
                }
                return 0;
            }
        }
        
        // Progress is added before the cooldown check, so work done during a cooldown still
        // counts. It is paid out on the first event after the cooldown ends.
        if (debug) {
            plugin.getLogger().info("İşleniyor: " + player.getName() + " için " + job.getName() + 
                " işinde " + taskId + " görevi, miktar: " + count);
        }
        
        // Update progress
        playerJob.updateProgress(reward.getTaskId(), count);
        
        // Son aktivite zamanını güncelle
        playerJob.setLastActiveTime(System.currentTimeMillis());
        
        // Check cooldown
        if (!playerJob.isCooldownExpired(getAdjustedCooldown(player, cooldown))) {
            if (debug) {
                long remainingCooldown = (playerJob.getLastRewardTime() + cooldown * 1000L) - System.currentTimeMillis();
                plugin.getLogger().info("Cooldown süresi: " + remainingCooldown / 1000 + " saniye kaldı.");
            }
            return 0; // Still on cooldown
        }
        
        // Check if the task requirement is met
        int requiredCount = reward.getQuantity();
        int currentProgress = playerJob.getTaskProgress(reward.getTaskId());
        
        // The reward quantity is at least 1 (loadJobs raises lower values), so the division and
        // modulo below are safe.
        if (currentProgress < requiredCount) {
            if (debug) {
                plugin.getLogger().info("Yetersiz ilerleme: " + currentProgress + "/" + requiredCount);
            }
            return 0; // Not enough progress yet
        }
        
        // Calculate how many times the requirement has been met
        int timesCompleted = currentProgress / requiredCount;
        
        // Remove the progress
        int newProgress = currentProgress % requiredCount;
        // Only whole multiples of the quantity are paid, and the remainder carries over. For
        // example, quantity 10 and progress 23 give 2 completions with 3 left. The progress is
        // reduced here, before the deposit, so it is consumed even if the deposit later returns
        // false.
        playerJob.setProgress(reward.getTaskId(), newProgress);
        
        if (debug) {
            plugin.getLogger().info("İlerleme sıfırlandı/azaltıldı: " + currentProgress + " -> " + newProgress + ", Tamamlanma: " + timesCompleted + " kez");
        }
        
        // Calculate reward amount based on job level
        double baseReward = reward.getAmount() * timesCompleted;
        double levelMultiplier = 1.0;
        
        // Seviye çarpanını hesapla
        double jobLevelMultiplier = job.getLevelMultiplier();
        if (jobLevelMultiplier > 0) {
            int level = playerJob.getLevel();
            // Level 1 always gives 1.0. Each further level adds the job's multiplier once, so a
            // multiplier of 0.1 at level 5 gives 1.4. A multiplier of 0 or below leaves every
            // level at 1.0.
            levelMultiplier = 1.0 + (jobLevelMultiplier * (level - 1));
        }
        
        // Önce grup çarpanını uygula
        double groupMultiplier = getGroupMultiplier(player, playerJob.getJobId(), "money");
        // For example, an amount of 2.5 completed twice at a level multiplier of 1.4 with the
        // group multiplier of 1.0 pays 7.0.
        double totalReward = baseReward * levelMultiplier * groupMultiplier;
        
        // Add money
        boolean success = plugin.getEconomy().depositPlayerSimple(player, totalReward);
        
        // The reward time, statistics, experience, messages and transaction log are all skipped
        // when the deposit fails. The cooldown therefore restarts only after a successful payment.
        if (success) {
            // Update last reward time and statistics
            playerJob.setLastRewardTime(System.currentTimeMillis());
            
            if (trackEarnings) {
                playerJob.addToTotalEarnings(totalReward);
            }
            
            if (trackCompletedTasks) {
                playerJob.incrementCompletedTasks(timesCompleted);
            }
            
            // Deneyim ekle
            if (baseExpPerTask > 0 && experiencePerLevel > 0) {
                // Grup çarpanını uygula
                double expMultiplier = getGroupMultiplier(player, playerJob.getJobId(), "exp");
                // Experience scales with this event's count, not with timesCompleted. It is
                // granted only on events that actually paid. For example, a base of 1.0 with count
                // 1 gives 1.0.
                double expEarned = baseExpPerTask * count * expMultiplier;
                
                // addExperience decides the level-up from experiencePerLevel. The message uses the
                // level read after that call.
                boolean leveledUp = playerJob.addExperience(expEarned, experiencePerLevel);
                if (leveledUp) {
                    String message = plugin.getMessage("job-level-up", "&a&lJob Level Up! &7You are now level &e%level% &7in &e%job%");
                    message = message.replace("%level%", String.valueOf(playerJob.getLevel()));
                    message = message.replace("%job%", job.getName());
                    player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
                }
            }
            
            // Mesaj gonder
            if (reward.getMessage() != null && !reward.getMessage().isEmpty()) {
                // The currency "default" is shown as the economy's singular currency name. Any
                // other value is shown as written in jobs.yml.
                String currencyName = "default".equals(reward.getCurrency()) ? 
                        plugin.getEconomy().currencyNameSingular() : reward.getCurrency();
                
                String message = reward.getMessage();
                message = message.replace("%amount%", String.format("%.2f", totalReward));
                message = message.replace("%currency%", currencyName);
                message = message.replace("%job%", job.getName());
                message = message.replace("%task%", reward.getTaskId());
                message = message.replace("%player%", player.getName());
                
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
            } else {
                // Default message
                String currencyName = "default".equals(reward.getCurrency()) ? 
                        plugin.getEconomy().currencyNameSingular() : reward.getCurrency();
                
                String defaultMessage = plugin.getMessage("job-reward", "&a+ &e%amount% %currency% &afrom &e%job% &7(&e%task%&7)");
                defaultMessage = defaultMessage.replace("%amount%", String.format("%.2f", totalReward));
                defaultMessage = defaultMessage.replace("%currency%", currencyName);
                defaultMessage = defaultMessage.replace("%job%", job.getName());
                defaultMessage = defaultMessage.replace("%task%", reward.getTaskId());
                
                player.sendMessage(ChatColor.translateAlternateColorCodes('&', defaultMessage));
            }
            
            // Log the transaction if transaction logging is enabled
            if (transactionLogging && plugin.getTransactionManager() != null && 
                    plugin.getTransactionManager().isEnabled()) {
                String description = plugin.getMessage("transaction-job-reward", "Job reward from %job% (%task%)");
                description = description.replace("%job%", job.getName());
                description = description.replace("%task%", reward.getTaskId());
                
                // Logged under the "default" currency with the already multiplied total, whatever
                // currency the reward names.
                plugin.getTransactionManager().createTransaction(
                        player, 
                        totalReward, 
                        "default", 
                        Transaction.TransactionType.JOB_PAYMENT, 
                        description);
            }
            
            // İş ödülü eklendiğinde veriyi kaydet
            savePlayerData();
            
            return totalReward;
        }
        
        return 0;
    }
    
    /**
     * Balıkçılık olayını işleyen event handler
     * @param event PlayerFishEvent olayı
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerFish(PlayerFishEvent event) {
        // Runs at MONITOR and skips cancelled events, so it sees the outcome after other listeners
        // and never pays for a catch another plugin cancelled. The block, kill and harvest
        // handlers follow the same rule.
        if (!enabled) return;
        
        Player player = event.getPlayer();
        
        if (debug) {
            plugin.getLogger().info("Balıkçılık olayı: " + player.getName() + ", durum: " + event.getState());
        }
        
        // Yakalanan bir balık veya eşya olmalı
        if (event.getState() != PlayerFishEvent.State.CAUGHT_FISH && 
            event.getState() != PlayerFishEvent.State.CAUGHT_ENTITY) {
            // Only a completed catch counts. Casting, reeling in empty and other states are
            // ignored.
            return;
        }
        
        // Yaratma modu kontrolü
        if (disableInCreative && player.getGameMode() == GameMode.CREATIVE) 
            return;
        
        if (event.getCaught() == null)
            return;
            
        String itemType = null;
        int count = 1;
        
        // An item catch uses the stack's material id and stack size. An entity catch below always
        // counts as 1.
        if (event.getCaught() instanceof Item) {
            Item caughtItem = (Item) event.getCaught();
            ItemStack stack = caughtItem.getItemStack();
            
            itemType = getMaterialId(stack.getType());
            count = stack.getAmount();
            
            if (debug) {
                plugin.getLogger().info("Balıkçılık tespit: Eşya tipi: " + stack.getType().name() + 
                    ", Material ID: " + itemType + ", Miktar: " + count);
            }
        } else if (event.getCaught() instanceof Entity) {
            // Yakalanan bir varlıksa (eşya değilse)
            Entity caughtEntity = event.getCaught();
            
            // Balık varlıkları da desteklensin
            if (caughtEntity.getType() == EntityType.COD) {
                // The four fish entities map to their item ids, so one reward key covers both the
                // item and the entity form.
                itemType = "minecraft:cod";
            } else if (caughtEntity.getType() == EntityType.SALMON) {
                itemType = "minecraft:salmon";
            } else if (caughtEntity.getType() == EntityType.TROPICAL_FISH) {
                itemType = "minecraft:tropical_fish";
            } else if (caughtEntity.getType() == EntityType.PUFFERFISH) {
                itemType = "minecraft:pufferfish";
            } else {
                itemType = getEntityId(caughtEntity.getType());
            }
            
            if (debug) {
                plugin.getLogger().info("Balıkçılık tespit: Varlık tipi: " + caughtEntity.getType().name() + 
                    ", Entity/Item ID: " + itemType);
            }
        }
        
        // Reached only when the caught entity is neither an Item nor an Entity.
        if (itemType == null) {
            if (debug) {
                plugin.getLogger().warning("Balıkçılık: Bilinmeyen yakalanan öğe: " + 
                    (event.getCaught() != null ? event.getCaught().getType().name() : "null"));
            }
            return;
        }
        
        // Özel durum: eski raw_fish kimliği yakalandıysa tüm balık türleri için görev işlenir
        if (itemType.contains("raw_fish")) {
            // Desteklenen balık türleri
            String[] alternativeIds = {
                "minecraft:cod", "minecraft:salmon", "minecraft:tropical_fish", "minecraft:pufferfish"
            };
            
            // Only the legacy raw_fish id takes this path; tropical_fish, pufferfish and other ids
            // holding "fish" are credited as themselves. A raw_fish catch is credited as cod with
            // the stack count, and as salmon, tropical_fish and pufferfish with 1 each.
            if (debug) {
                plugin.getLogger().info("Balık türü dönüşümü: " + itemType + " -> cod");
            }
            // Ana görev olarak cod kullanılır
            itemType = "minecraft:cod";
            
            // Diğer balık türlerini de deneyeceğiz
            for (String altId : alternativeIds) {
                if (!altId.equals(itemType)) { // Zaten bu balık türünü kullanmadıysak
                    if (debug) {
                        plugin.getLogger().info("Alternatif balık türü deneniyor: " + altId);
                    }
                    // Each of these is a separate processJobTask call, with its own cooldown and
                    // payment per matching job.
                    processJobTask(player, altId, 1);
                }
            }
        }
        
        // Miktarı kontrol et, eğer 0 veya daha az ise 1 yap
        if (count <= 0) {
            // A stack amount of zero or below still counts as one catch.
            count = 1;
        }
        
        // Oyuncu adını logla
        String playerName = player.getName();
        String debugMsg = "BALIKÇILIK: " + playerName + " oyuncusu " + itemType + " yakaladı, miktar: " + count;
        System.out.println(debugMsg); // Konsola günlük bilgisi
        if (debug) {
            plugin.getLogger().info(debugMsg);
        }
        
        // Görevi işle
        processJobTask(player, itemType, count);
    }
    
    /**
     * Handles block breaking events
     * @param event the block break event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (!enabled) return;
        
        Player player = event.getPlayer();
        // Every broken block counts as 1, whether it was placed by a player or generated.
        Block block = event.getBlock();
        
        // Yaratma modu kontrolü
        if (disableInCreative && player.getGameMode() == GameMode.CREATIVE) 
            return;
        
        // Bloğun material ID'sini al
        String materialId = getMaterialId(block.getType());
        
        if (debug) {
            plugin.getLogger().info("Blok kırma tespit: " + player.getName() + ", blok: " + 
                block.getType().name() + ", materialId: " + materialId);
        }
        
        // Process the job task
        processJobTask(player, materialId, 1);
    }
    
    /**
     * Handles entity death events (for mob killing)
     * @param event the entity death event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityKill(EntityDeathEvent event) {
        if (!enabled) return;
        
        LivingEntity entity = event.getEntity();
        
        // Check if the killer is a player
        Player killer = entity.getKiller();
        // Kills without a player killer, such as environmental deaths, earn nothing.
        if (killer == null) return;
        
        // Check creative mode
        if (disableInCreative && killer.getGameMode() == GameMode.CREATIVE) 
            return;
        
        // Varlığın ID'sini al
        String entityId = getEntityId(entity.getType());
        
        if (debug) {
            plugin.getLogger().info("Varlık öldürme tespit: " + killer.getName() + ", varlık: " + 
                entity.getType().name() + ", entityId: " + entityId);
        }
        
        // Process the job task
        processJobTask(killer, entityId, 1);
    }
    
    /**
     * Handles player harvest block events (for farming, etc.)
     * @param event the player harvest block event
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerHarvest(PlayerHarvestBlockEvent event) {
        if (!enabled) return;
        
        Player player = event.getPlayer();
        // Harvest events count once per event, whatever items drop.
        Block block = event.getHarvestedBlock();
        
        // Check creative mode
        if (disableInCreative && player.getGameMode() == GameMode.CREATIVE) 
            return;
        
        // Bloğun material ID'sini al
        String materialId = getMaterialId(block.getType());
        
        if (debug) {
            plugin.getLogger().info("Blok hasat tespit: " + player.getName() + ", blok: " + 
                block.getType().name() + ", materialId: " + materialId);
        }
        
        // Process the job task
        processJobTask(player, materialId, 1);
    }
    
    /**
     * Oyuncunun grup çarpanını alır
     * @param player Oyuncu
     * @param jobId İş ID'si
     * @param multiplierType Çarpan türü (money veya exp)
     * @return Çarpan değeri
     */
    private double getGroupMultiplier(Player player, String jobId, String multiplierType) {
        // Without a group, money and experience are not scaled.
        String groupId = getPlayerGroup(player);
        if (groupId == null) return 1.0;
        
        JobGroup group = jobGroups.get(groupId);
        return "exp".equals(multiplierType) ? group.getExpMultiplier() : group.getMoneyMultiplier();
    }
    
    /**
     * Oyuncunun grup cooldown azaltma değerini alır
     * @param player Oyuncu
     * @param baseCooldown Temel cooldown süresi (saniye)
     * @return Ayarlanmış cooldown süresi (saniye)
     */
    private int getAdjustedCooldown(Player player, int baseCooldown) {
        // The group's reduction shortens the cooldown by that fraction: 60 s with 0.25 gives 45 s.
        String groupId = getPlayerGroup(player);
        if (groupId == null) return baseCooldown;
        
        return (int) Math.round(baseCooldown * (1.0 - jobGroups.get(groupId).getCooldownReduction()));
    }
    
    /**
     * Oyuncunun grubunu alır
     * @param player Oyuncu
     * @return Oyuncu grubu veya null
     */
    private String getPlayerGroup(Player player) {
        // The first configured group whose permission the player holds; none while groups are off.
        if (!groupsEnabled) return null;
        
        for (JobGroup group : jobGroups.values()) {
            if (player.hasPermission(group.getPermission())) {
                return group.getId();
            }
        }
        return null;
    }
}
