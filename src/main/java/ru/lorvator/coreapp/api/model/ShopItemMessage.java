/*
 * The answer of getProducts and getYandexProducts: a code plus the items.
 */
package ru.lorvator.coreapp.api.model;

import java.util.List;

public class ShopItemMessage extends ApiResponse {
    public List<ShopItem> data;
}
