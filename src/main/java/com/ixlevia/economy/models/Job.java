package com.ixlevia.economy.models;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a job with rewards and conditions.
 */
public class Job {
    private String id;
    private String name;
    private String description;
    private Map<String, JobReward> rewards;
    private double levelMultiplier;
    
    /**
     * Creates a new Job with the specified ID, name, and description.
     */
    public Job(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.rewards = new HashMap<>();
        // 0 disables level bonuses; see getLevelRewardMultiplier.
        this.levelMultiplier = 0.0;
    }
    
    /**
     * Gets the job's ID.
     */
    public String getId() {
        return id;
    }
    
    /**
     * Gets the job's name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Gets the job's description.
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Sets the job's level multiplier.
     * This is the amount each level increases the base reward by.
     * 
     * @param multiplier The level multiplier value
     */
    public void setLevelMultiplier(double multiplier) {
        this.levelMultiplier = multiplier;
    }
    
    /**
     * Gets the job's level multiplier.
     * 
     * @return The level multiplier
     */
    public double getLevelMultiplier() {
        return levelMultiplier;
    }
    
    /**
     * Gets the reward multiplier percentage for a specific level.
     * 
     * @param level The job level
     * @return The reward multiplier (1.0 = 100%, 1.2 = 120%, etc.)
     */
    public double getLevelRewardMultiplier(int level) {
        // Level 1 has no bonus (multiplier is 1.0 = 100%)
        if (level <= 1 || levelMultiplier <= 0) {
            // Levels of 0 and below also get 1.0, as does any multiplier of 0 or below.
            return 1.0;
        }
        
        // Calculate bonus: (1 + (level-1) * multiplier)
        // Example: If levelMultiplier = 0.2, level 2 = 1.2 (120%), level 3 = 1.4 (140%)
        return 1.0 + (level - 1) * levelMultiplier;
    }
    
    /**
     * Adds a reward to the job.
     */
    public void addReward(JobReward reward) {
        // Rewards are keyed by task id, so a second reward with the same id replaces the first.
        rewards.put(reward.getTaskId(), reward);
    }
    
    /**
     * Gets the reward for a specific task.
     */
    public JobReward getReward(String taskId) {
        if (taskId == null) {
            return null;
        }
        
        JobReward reward = rewards.get(taskId);
        if (reward != null) {
            return reward;
        }
        
        // Eğer tam eşleşme yoksa, büyük/küçük harf duyarsız arama yap
        String lowercaseTaskId = taskId.toLowerCase();
        // An exact key wins. Otherwise the first case-insensitive match is returned in HashMap
        // order, so keys that differ only by case resolve in no fixed order.
        for (Map.Entry<String, JobReward> entry : rewards.entrySet()) {
            String key = entry.getKey();
            if (key.equalsIgnoreCase(lowercaseTaskId)) {
                return entry.getValue();
            }
        }
        
        return null;
    }
    
    /**
     * Gets all rewards for this job.
     */
    public Map<String, JobReward> getRewards() {
        // This is the live map, so changes to it affect this job.
        return rewards;
    }
    
    /**
     * Gets the completion percentage for a player job.
     * 
     * @param playerJob The player's job
     * @return The completion percentage (0.0 to 100.0)
     */
    public double getCompletionPercentage(PlayerJob playerJob) {
        if (playerJob == null || rewards.isEmpty()) {
            return 0.0;
        }
        
        // Toplam task sayısı
        int totalTasks = rewards.size();
        int completedTasks = 0;
        
        // Toplam yüzde hesaplaması için ilerleme topla
        double totalCompletionPercentage = 0.0;
        
        for (Map.Entry<String, JobReward> entry : rewards.entrySet()) {
            String taskId = entry.getKey();
            JobReward reward = entry.getValue();
            
            // Task için mevcut ilerleme
            Integer progress = playerJob.getTaskProgress(taskId);
            // Example: tasks at 5/10 and 20/10 count as 0.5 and 1.0 (capped), giving 75.0. A
            // quantity of 0 or below counts as 0% for that task.
            int requiredQuantity = reward.getQuantity();
            
            // Task için tamamlanma yüzdesi
            double taskCompletionPercentage = requiredQuantity <= 0 ? 0 
                    : Math.min(1.0, progress.doubleValue() / requiredQuantity);
            
            // Toplam tamamlanma yüzdesine ekle
            totalCompletionPercentage += taskCompletionPercentage;
            
            // Task tamamlanmışsa, sayacı artır
            if (progress >= requiredQuantity) {
                completedTasks++;
            }
        }
        
        // Ortalama tamamlanma yüzdesi
        double averageCompletionPercentage = totalTasks > 0 
                ? totalCompletionPercentage / totalTasks 
                : 0.0;
        
        return averageCompletionPercentage * 100.0;
    }
}
