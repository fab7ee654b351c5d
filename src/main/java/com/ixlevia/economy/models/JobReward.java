package com.ixlevia.economy.models;

/**
 * Represents the rewards for a specific task within a job.
 */
public class JobReward {
    private String taskId;
    private double amount;
    private String currency;
    /**
     * The units of progress needed for one payout of amount.
     */
    private int quantity;
    private String message;
    
    /**
     * Bir görev ödülü yaratır.
     * 
     * @param taskId Görev ID
     * @param amount Ödül miktarı
     * @param currency Para birimi
     * @param quantity Gerekli miktar
     * @param message Ödül mesajı
     */
    public JobReward(String taskId, double amount, String currency, int quantity, String message) {
        this.taskId = taskId;
        this.amount = amount;
        this.currency = currency;
        this.quantity = quantity;
        this.message = message;
    }
    
    /**
     * Görev ID'sini döndürür.
     * @return Görev ID
     */
    public String getTaskId() {
        return taskId;
    }
    
    /**
     * Ödül miktarını döndürür.
     * @return Ödül miktarı
     */
    public double getAmount() {
        return amount;
    }
    
    /**
     * Para birimini döndürür.
     * @return Para birimi
     */
    public String getCurrency() {
        return currency;
    }
    
    /**
     * Gerekli miktarı döndürür.
     * @return Gerekli miktar
     */
    public int getQuantity() {
        return quantity;
    }
    
    /**
     * Ödül mesajını döndürür.
     * @return Ödül mesajı
     */
    public String getMessage() {
        return message;
    }
    
    /**
     * Belirli bir ilerleme için ödülü hesaplar.
     * 
     * @param count İlerleme miktarı
     * @return Hesaplanan ödül
     */
    public double calculateReward(int count) {
        // A count or quantity of 0 or below pays nothing, which also avoids dividing by zero.
        if (count <= 0 || quantity <= 0) return 0.0;
        
        // Örneğin, 64 basılan TNT ve gereksinim 32 TNT ise, 2 kat ödül ver
        int completedTasks = count / quantity;
        // Integer division drops partial progress: 70 with a quantity of 32 pays 2 * amount, and
        // 31 pays 0.
        return completedTasks * amount;
    }
}
