/*
 * Keeps a map from OpenIAB store names to public keys taken from the client config. It also
 * registers purchase SKUs with the shared SkuManager, under the Google or Yandex store that
 * matches the current shop type, with each SKU mapped to itself.
 */
package ru.lorvator.coreapp.iab;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.onepf.oms.SkuManager;

import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

public class InAppConfig {
	//Хранилища Android
	public static Map<String, String> STORE_KEYS_MAP;
		
	/**
	 * Each call builds a new map, so the keys always reflect the client config as it is at that
	 * moment.
	 */
	public static void init() {
		  STORE_KEYS_MAP = new HashMap<String, String>();
		  STORE_KEYS_MAP.put("com.google.play", PreferenceHelper.getClientConfig().google_public_key);
		  STORE_KEYS_MAP.put("com.yandex.store",PreferenceHelper.getClientConfig().yandex_public_key);
	}
	
	/**
	 * Only SKUs that have no mapping yet are registered, so a repeated list leaves existing
	 * mappings unchanged; for any other shop type nothing is mapped.
	 */
	public static void updateSKU(ArrayList<String> skuList) {
		for(String sku : skuList) {
			if (GameUtil.getShopType() == Configuration.ShopType.OPEN_IAB_GOOGLE) {
				if (SkuManager.getInstance().getSku(sku, "com.google.play") == null) {
					SkuManager.getInstance().mapSku(sku, "com.google.play", sku);
				}
			}
			if (GameUtil.getShopType() == Configuration.ShopType.OPEN_IAB_YANDEX) {
				if (SkuManager.getInstance().getSku(sku, "com.yandex.store") == null) {
					SkuManager.getInstance().mapSku(sku, "com.yandex.store", sku);
				}
			} 
		}
	}
}
