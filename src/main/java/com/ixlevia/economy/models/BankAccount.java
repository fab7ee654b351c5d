package com.ixlevia.economy.models;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Class representing a player's bank account.
 */
public class BankAccount {
    private UUID playerUUID;
    private BankAccountType accountType;
    /**
     * Holds only positive balances, because setBalance removes a currency once it reaches 0 or
     * below.
     */
    private Map<String, Double> balances; // Currency name -> Balance
    private long lastInterestTime; // Last interest application date (ms)
    private boolean initialBalanceSet; // Flag to track if initial balance has been set
    
    private static final long DEFAULT_INTEREST_INTERVAL = 24 * 60 * 60 * 1000L; // 24 hours (ms)
    
    /**
     * Account constructor.
     * @param playerUUID Player UUID
     * @param accountType Account type
     */
    public BankAccount(UUID playerUUID, BankAccountType accountType) {
        this.playerUUID = playerUUID;
        this.accountType = accountType;
        this.balances = new HashMap<>();
        this.lastInterestTime = System.currentTimeMillis();
        this.initialBalanceSet = false;
    }
    
    /**
     * Default constructor.
     */
    public BankAccount() {
        // This constructor leaves playerUUID and accountType null. deposit then applies no cap,
        // but applyInterest needs a type.
        this.balances = new HashMap<>();
        this.lastInterestTime = System.currentTimeMillis();
        this.initialBalanceSet = false;
    }
    
    /**
     * Returns the player's UUID.
     * @return Player UUID
     */
    public UUID getPlayerUUID() {
        return playerUUID;
    }
    
    /**
     * Sets the player's UUID.
     * @param playerUUID New player UUID
     */
    public void setPlayerUUID(UUID playerUUID) {
        this.playerUUID = playerUUID;
    }
    
    /**
     * Returns the account type.
     * @return Account type
     */
    public BankAccountType getAccountType() {
        return accountType;
    }
    
    /**
     * Sets the account type.
     * @param accountType New account type
     */
    public void setAccountType(BankAccountType accountType) {
        this.accountType = accountType;
    }
    
    /**
     * Returns the balance of a specific currency.
     * @param currency Currency name
     * @return Balance
     */
    public double getBalance(String currency) {
        // A missing currency reads as 0.
        return balances.getOrDefault(currency, 0.0);
    }
    
    /**
     * Returns balances of all currencies.
     * @return Map of currency balances (currency name -> balance)
     */
    public Map<String, Double> getAllBalances() {
        return new HashMap<>(balances); // Return a copy for read-only access
    }
    
    /**
     * Returns the balances map directly.
     * WARNING: Modifying this map directly will affect the account!
     * @return Direct reference to the balances map
     */
    public Map<String, Double> getBalances() {
        return this.balances;
    }
    
    /**
     * Returns an array of all currency names in this account.
     * @return Array of currency names
     */
    public String[] getCurrencies() {
        // Returns a copy of the keys, so callers may change balances while looping over it.
        return balances.keySet().toArray(new String[0]);
    }
    
    /**
     * Sets the balance of a specific currency.
     * @param currency Currency
     * @param amount New balance
     */
    public void setBalance(String currency, double amount) {
        // Removing the key instead of storing 0 keeps getCurrencies and the saved files limited to
        // funded currencies.
        if (amount <= 0) {
            balances.remove(currency);
        } else {
            balances.put(currency, amount);
        }
    }
    
    /**
     * Deposits money to the account.
     * @param currency Currency
     * @param amount Amount
     * @return True if successful, false if maximum balance exceeded
     */
    public boolean deposit(String currency, double amount) {
        if (amount <= 0) return false;
        
        // A null type, or a max balance of 0 or below, means no cap. For example, with a cap of
        // 1000 and a balance of 900, a deposit of 150 is refused whole, not clipped to 100.
        double currentBalance = getBalance(currency);
        double newBalance = currentBalance + amount;
        
        // Check maximum balance
        if (accountType != null && accountType.getMaxBalance() > 0 && newBalance > accountType.getMaxBalance()) {
            return false;
        }
        
        setBalance(currency, newBalance);
        return true;
    }
    
    /**
     * Withdraws money from the account.
     * @param currency Currency
     * @param amount Amount
     * @return True if successful, false if insufficient funds
     */
    public boolean withdraw(String currency, double amount) {
        if (amount <= 0) return false;
        
        double currentBalance = getBalance(currency);
        // Withdrawing the whole balance removes the currency.
        if (currentBalance < amount) return false;
        
        setBalance(currency, currentBalance - amount);
        return true;
    }
    
    /**
     * Returns the last interest application date.
     * @return Last interest application date (ms)
     */
    public long getLastInterestTime() {
        return lastInterestTime;
    }
    
    /**
     * Sets the last interest application date.
     * @param lastInterestTime Last interest application date (ms)
     */
    public void setLastInterestTime(long lastInterestTime) {
        this.lastInterestTime = lastInterestTime;
    }
    
    /**
     * Applies interest to the account.
     * @param baseInterestRate Base interest rate
     * @return True if interest was applied, false if the interval has not passed or no interest was added
     */
    public boolean applyInterest(double baseInterestRate) {
        long currentTime = System.currentTimeMillis();
        // Requires Bank.initialize to have run.
        long interval = Bank.getInstance().getRawInterestInterval();
        
        // Check if interval has passed
        if (currentTime - lastInterestTime < interval) {
            return false;
        }
        
        // Example: a base rate of 0.005 with a multiplier of 1.5 gives 0.0075, so a balance of
        // 1000 earns 7.5.
        double multiplier = accountType.getInterestMultiplier();
        double finalRate = baseInterestRate * multiplier;
        
        boolean updated = false;
        
        // Apply interest for each currency
        for (Map.Entry<String, Double> entry : balances.entrySet()) {
            String currency = entry.getKey();
            double balance = entry.getValue();
            
            double interest = balance * finalRate;
            if (interest > 0) {
                // deposit applies the type's cap, so interest that would pass it is not added for
                // that currency and does not count as applied. Replacing the value of an existing
                // key does not change the map's structure, so the loop continues.
                if (deposit(currency, interest)) {
                    updated = true;
                }
            }
        }
        
        // Update interest time regardless of whether money was added
        lastInterestTime = currentTime;
        
        // Also returns false once the interval has passed if no currency had a positive balance or
        // every deposit hit the cap; the timer still advances in that case.
        return updated;
    }
    
    /**
     * Metot ile hesabın başlangıç bakiyesinin belirlenip belirlenmediğini döndürür.
     * @return Eğer başlangıç bakiyesi belirlendiyse true döner
     */
    public boolean hasSetInitialBalance() {
        return initialBalanceSet;
    }
    
    /**
     * Metot ile hesabın başlangıç bakiyesinin belirlenip belirlenmediği bilgisini ayarlar.
     * @param initialBalanceSet Başlangıç bakiyesinin belirlenip belirlenmediği bilgisi
     */
    public void setInitialBalanceSet(boolean initialBalanceSet) {
        this.initialBalanceSet = initialBalanceSet;
    }
}
