package com.ixlevia.economy.models;

import java.util.Date;
import java.util.UUID;

/**
 * Represents a financial transaction between players or with the system
 */
public class Transaction {
    
    /**
     * Types of transactions
     */
    public enum TransactionType {
        /**
         * Transfers are recorded as a SENT and RECEIVED pair, which can be linked through
         * relatedTransactionId.
         */
        DEPOSIT,          // Deposit to bank
        WITHDRAW,         // Withdraw from bank
        TRANSFER_SENT,    // Player sent money to another player
        TRANSFER_RECEIVED,// Player received money from another player
        JOB_PAYMENT,      // Payment for completing a job
        BANK_INTEREST,    // Interest paid on bank balance
        SHOP_PURCHASE,    // Purchase from shop
        SHOP_SALE,        // Sale to shop
        SYSTEM            // System transaction
    }
    
    private UUID id;
    private UUID playerId;
    private double amount;
    private String currency;
    private TransactionType type;
    private String description;
    private Date timestamp;
    /**
     * Stays null unless set. Nothing in this class fills it.
     */
    private UUID relatedTransactionId; // For linked transactions (e.g., transfers)
    /**
     * Stays null unless set through setSourceName.
     */
    private String sourceName; // Name of player or system who initiated the transaction
    
    /**
     * Create a new transaction
     * @param playerId The primary player
     * @param amount The transaction amount
     * @param currency The currency type
     * @param type The transaction type
     * @param description A description of the transaction
     */
    public Transaction(UUID playerId, double amount, String currency, TransactionType type, String description) {
        // Each instance gets a new random id, so two transactions with equal fields still differ
        // by id.
        this.id = UUID.randomUUID();
        this.playerId = playerId;
        // The amount is stored exactly as passed. Its sign is not checked or changed to fit the
        // type.
        this.amount = amount;
        this.currency = currency;
        this.type = type;
        this.description = description;
        // Records the moment this object is built, not when the money moved.
        this.timestamp = new Date();
    }
    
    /**
     * Get the transaction ID
     */
    public UUID getId() {
        return id;
    }
    
    /**
     * Get the player ID
     */
    public UUID getPlayerId() {
        return playerId;
    }
    
    /**
     * Get the transaction amount
     */
    public double getAmount() {
        return amount;
    }
    
    /**
     * Get the currency
     */
    public String getCurrency() {
        return currency;
    }
    
    /**
     * Get the transaction type
     */
    public TransactionType getType() {
        return type;
    }
    
    /**
     * Get the transaction description
     */
    public String getDescription() {
        return description;
    }
    
    /**
     * Get the transaction timestamp
     */
    public Date getTimestamp() {
        // Returns the stored Date instance itself, so changing it changes this transaction's
        // timestamp.
        return timestamp;
    }
    
    /**
     * Get the related transaction ID (for linked transactions)
     */
    public UUID getRelatedTransactionId() {
        return relatedTransactionId;
    }
    
    /**
     * Set the related transaction ID
     */
    public void setRelatedTransactionId(UUID relatedTransactionId) {
        this.relatedTransactionId = relatedTransactionId;
    }
    
    /**
     * Get the source name
     */
    public String getSourceName() {
        return sourceName;
    }
    
    /**
     * Set the source name
     */
    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }
    
    @Override
    public String toString() {
        // Amount is shown with two decimals, as in "DEPOSIT: 12.50 coins - note". A null type
        // throws here.
        return String.format("[%s] %s: %.2f %s - %s", 
                timestamp, type.name(), amount, currency, description);
    }
}
