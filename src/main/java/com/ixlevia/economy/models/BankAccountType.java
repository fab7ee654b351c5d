package com.ixlevia.economy.models;

/**
 * Class representing a bank account type.
 */
public class BankAccountType {
    private String id;
    private String name;
    /**
     * BankAccount.deposit treats any value of 0 or below as no cap, not only -1.
     */
    private double maxBalance;
    private double interestMultiplier;
    /**
     * A cost of 0 or below makes upgrading to this type free.
     */
    private double cost;
    
    /**
     * No constructor parameter or setter sets these two fields, so every instance reports level 0
     * and tax 0.0.
     */
    private int level;
    private double transactionTax;
    
    /**
     * Account type constructor.
     * @param id Unique ID of the account type
     * @param name Display name
     * @param maxBalance Maximum balance (-1 for unlimited)
     * @param interestMultiplier Interest rate multiplier
     * @param cost Upgrade cost
     */
    public BankAccountType(String id, String name, double maxBalance, double interestMultiplier, double cost) {
        this.id = id;
        this.name = name;
        this.maxBalance = maxBalance;
        this.interestMultiplier = interestMultiplier;
        this.cost = cost;
        
        // Default values
        this.level = 0;
        this.transactionTax = 0.0;
    }
    
    /**
     * Returns the unique ID of the account type.
     * @return Account type ID
     */
    public String getId() {
        return id;
    }
    
    /**
     * Returns the display name.
     * @return Account type display name
     */
    public String getName() {
        return name;
    }
    
    /**
     * Returns the maximum balance.
     * @return Maximum balance (-1 for unlimited)
     */
    public double getMaxBalance() {
        return maxBalance;
    }
    
    /**
     * Returns the interest multiplier.
     * @return Interest multiplier
     */
    public double getInterestMultiplier() {
        return interestMultiplier;
    }
    
    /**
     * Returns the upgrade cost.
     * @return Upgrade cost
     */
    public double getCost() {
        return cost;
    }
    
    /**
     * Returns the account level.
     * @return Account level
     */
    public int getLevel() {
        return level;
    }
    
    /**
     * Returns the transaction tax.
     * @return Transaction tax
     */
    public double getTransactionTax() {
        return transactionTax;
    }
}
