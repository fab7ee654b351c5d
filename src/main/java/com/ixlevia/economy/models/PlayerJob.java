package com.ixlevia.economy.models;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a player's job and task progress
 */
public class PlayerJob {
    
    private UUID playerId;
    private String jobId;
    
    // Task progress counters - taskId -> count
    private Map<String, Integer> progress;
    
    // Last reward time (for cooldowns)
    private long lastRewardTime;
    
    // Total earnings from this job
    private double totalEarnings;
    
    // Number of tasks completed
    private int completedTasks;
    
    // Last active time
    private long lastActiveTime;
    
    // Job level and experience
    private int level;
    private double experience;
    
    /**
     * Create a new player job with default values
     */
    public PlayerJob(UUID playerId, String jobId) {
        // Defaults are level 1 and zero experience, earnings and completed tasks. A last reward
        // time of 0 means no cooldown is pending from the start.
        this(playerId, jobId, 1, 0.0, 0.0, 0, 0L);
    }
    
    /**
     * Create a new player job with specific values
     */
    public PlayerJob(UUID playerId, String jobId, int level, double experience, 
                    double totalEarnings, int completedTasks, long lastRewardTime) {
        this.playerId = playerId;
        this.jobId = jobId;
        // Progress always starts empty, even in this constructor. Saved task counts must be
        // restored afterwards through setProgress.
        this.progress = new ConcurrentHashMap<>();
        this.lastRewardTime = lastRewardTime;
        this.totalEarnings = totalEarnings;
        this.completedTasks = completedTasks;
        // Last active time always starts at creation time and is not taken as a parameter.
        this.lastActiveTime = System.currentTimeMillis();
        this.level = level;
        this.experience = experience;
    }
    
    /**
     * Get the player ID
     */
    public UUID getPlayerId() {
        return playerId;
    }
    
    /**
     * Get the job ID
     */
    public String getJobId() {
        return jobId;
    }
    
    /**
     * Get the task progress map
     */
    public Map<String, Integer> getProgress() {
        // Returns the live map, so callers can change it. Keys written directly skip the
        // lower-case normalisation the task methods apply.
        return progress;
    }
    
    /**
     * Get the last reward time
     */
    public long getLastRewardTime() {
        return lastRewardTime;
    }
    
    /**
     * Set the last reward time
     */
    public void setLastRewardTime(long time) {
        this.lastRewardTime = time;
    }
    
    /**
     * Update progress for a task
     * @param taskId The task ID
     * @param count The count to add
     * @return The new progress count
     */
    public int updateProgress(String taskId, int count) {
        if (taskId == null) {
            return 0;
        }
        
        // Task ids are lower-cased so "Mine" and "mine" share one counter. Every task method must
        // normalise the same way.
        String normalizedTaskId = taskId.toLowerCase();

        int currentCount = progress.getOrDefault(normalizedTaskId, 0);
        // The count is added as given, so a negative count lowers progress. Unlike setProgress, a
        // result of zero or below stays in the map.
        int newCount = currentCount + count;
        
        progress.put(normalizedTaskId, newCount);
        
        return newCount;
    }
    
    /**
     * Get progress for a specific task
     * @param taskId The task ID
     * @return The progress count
     */
    public int getTaskProgress(String taskId) {
        if (taskId == null) {
            return 0;
        }
        
        String normalizedTaskId = taskId.toLowerCase();

        return progress.getOrDefault(normalizedTaskId, 0);
    }
    
    /**
     * Set progress for a specific task
     * @param taskId The task ID
     * @param count The new count
     */
    public void setProgress(String taskId, int count) {
        if (taskId == null) {
            return;
        }
        
        String normalizedTaskId = taskId.toLowerCase();

        // Zero or negative removes the entry, and getTaskProgress then reports 0 for it.
        if (count <= 0) {
            progress.remove(normalizedTaskId);
        } else {
            progress.put(normalizedTaskId, count);
        }
    }
    
    /**
     * Check if cooldown has expired
     * @param cooldownSeconds The cooldown in seconds
     * @return True if cooldown has expired
     */
    public boolean isCooldownExpired(int cooldownSeconds) {
        // The 1000L literal makes this long arithmetic, so large second values cannot overflow
        // int.
        long cooldownMillis = cooldownSeconds * 1000L;
        // A cooldown of zero or less counts as expired unless the last reward time is in the
        // future.
        return System.currentTimeMillis() - lastRewardTime >= cooldownMillis;
    }
    
    /**
     * Get remaining cooldown time in seconds
     * @param cooldownSeconds The cooldown in seconds
     * @return Remaining time in seconds, or 0 if expired
     */
    public int getRemainingCooldown(int cooldownSeconds) {
        long cooldownMillis = cooldownSeconds * 1000L;
        long elapsedMillis = System.currentTimeMillis() - lastRewardTime;
        
        if (elapsedMillis >= cooldownMillis) {
            return 0;
        }
        
        // Integer division truncates, so 2500 ms left reports 2. Under one second left reports 0
        // while isCooldownExpired is still false.
        return (int)((cooldownMillis - elapsedMillis) / 1000);
    }
    
    /**
     * Get total earnings from this job
     */
    public double getTotalEarnings() {
        return totalEarnings;
    }
    
    /**
     * Set total earnings
     */
    public void setTotalEarnings(double totalEarnings) {
        this.totalEarnings = totalEarnings;
    }
    
    /**
     * Add to total earnings
     */
    public void addToTotalEarnings(double amount) {
        this.totalEarnings += amount;
    }
    
    /**
     * Get completed tasks count
     */
    public int getCompletedTasks() {
        return completedTasks;
    }
    
    /**
     * Set completed tasks count
     */
    public void setCompletedTasks(int completedTasks) {
        this.completedTasks = completedTasks;
    }
    
    /**
     * Increment completed tasks count
     */
    public void incrementCompletedTasks() {
        this.completedTasks++;
    }
    
    /**
     * Increment completed tasks count by a specific amount
     * @param count The number of tasks to add to the completed count
     */
    public void incrementCompletedTasks(int count) {
        // Zero or negative counts are ignored here, unlike the one-step overload.
        if (count > 0) {
            this.completedTasks += count;
        }
    }
    
    /**
     * Get last active time
     */
    public long getLastActiveTime() {
        return lastActiveTime;
    }
    
    /**
     * Set last active time
     */
    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }
    
    /**
     * Get job level
     */
    public int getLevel() {
        return level;
    }
    
    /**
     * Set job level
     */
    public void setLevel(int level) {
        // Level never goes below 1 through this setter.
        this.level = Math.max(1, level);
    }
    
    /**
     * Get job experience
     */
    public double getExperience() {
        return experience;
    }
    
    /**
     * Set job experience
     */
    public void setExperience(double experience) {
        // Experience never goes below 0 through this setter.
        this.experience = Math.max(0, experience);
    }
    
    /**
     * Add experience
     * @param amount The amount of experience to add
     * @param expPerLevel The experience required per level
     * @return true if a level up occurred, false otherwise
     */
    public boolean addExperience(double amount, double expPerLevel) {
        // Rejecting a non-positive expPerLevel keeps the required amount positive, so the loop
        // below ends.
        if (amount <= 0 || expPerLevel <= 0) {
            return false;
        }
        
        this.experience += amount;
        boolean leveledUp = false;
        // Each level costs level × expPerLevel, and leftover experience carries over. Example:
        // level 1, 100 per level, adding 350 gives level 2 with 250, then level 3 with 50, then
        // stops because 300 is needed.
        double requiredExp = level * expPerLevel;
        
        // Check for level ups
        while (this.experience >= requiredExp) {
            level++;
            this.experience -= requiredExp;
            requiredExp = level * expPerLevel;
            leveledUp = true;
        }
        
        return leveledUp;
    }
    
    /**
     * Get required experience for next level
     * @param expPerLevel The experience required per level
     * @return Required experience for next level
     */
    public double getRequiredExperience(double expPerLevel) {
        return level * expPerLevel;
    }
    
    /**
     * Get level progress percentage
     * @param expPerLevel The experience required per level
     * @return Progress percentage (0-100)
     */
    public int getLevelProgress(double expPerLevel) {
        double required = getRequiredExperience(expPerLevel);
        // A non-positive expPerLevel reports full progress instead of dividing by zero.
        if (required <= 0) {
            return 100;
        }
        // Truncates toward zero. Example: 50 of 300 required gives 16.
        return (int) ((experience / required) * 100);
    }
}
