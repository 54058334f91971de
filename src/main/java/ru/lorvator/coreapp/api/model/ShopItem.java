package ru.lorvator.coreapp.api.model;

/**
 * A product: its store id, the store's price text, currency and price in micros, and the game
 * money it gives.
 */
public class ShopItem {
    public String inAppId;
    public String price;
    public String currency;
    public int priceMicros;
    public int realMoney;
}
