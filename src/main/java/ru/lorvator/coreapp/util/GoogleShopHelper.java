/*
 * Runs in-app purchases through OpenIAB, limited to the Google Play store, from setting up billing
 * to crediting a purchase on the app server. init() disposes any earlier helper, shows the
 * caller's progress dialog and starts setup. On success, a background task fetches the product
 * list from the server, gets prices from the Play billing service and stores a filtered,
 * price-sorted list in ShopUtil.shopItems. It then queries owned purchases on the UI thread, so
 * leftover ones are posted to the server and consumed. purchase() works only after init() has
 * created mHelper, and its result arrives only if the host forwards onActivityResult to
 * handleActivityResult().
 */
package ru.lorvator.coreapp.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.onepf.oms.OpenIabHelper;
import org.onepf.oms.appstore.GooglePlay;
import org.onepf.oms.appstore.googleUtils.IabHelper;
import org.onepf.oms.appstore.googleUtils.IabHelper.OnConsumeMultiFinishedListener;
import org.onepf.oms.appstore.googleUtils.IabHelper.OnIabPurchaseFinishedListener;
import org.onepf.oms.appstore.googleUtils.IabHelper.OnIabSetupFinishedListener;
import org.onepf.oms.appstore.googleUtils.IabHelper.QueryInventoryFinishedListener;
import org.onepf.oms.appstore.googleUtils.IabResult;
import org.onepf.oms.appstore.googleUtils.Inventory;
import org.onepf.oms.appstore.googleUtils.Purchase;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.iab.InAppConfig;
import ru.lorvator.coreapp.util.shop.ShopUtil;
import ru.lorvator.coreapp.util.shop.ShopUtil.ShopItems;

public class GoogleShopHelper {
	
	
	private static final String TAG =  "ShopHelper" ;
	
	/**
	 * Used for the network check, helper construction, string lookup, toasts and alert dialogs.
	 */
	private Context context;
	
	/**
	 * Only stores the context; nothing else works until init() runs.
	 */
	public GoogleShopHelper(Context context) {
		this.context = context;
	}
	
	//google
	private OpenIabHelper mHelper;
	/**
	 * Reports whether the shop list was loaded; replaced on every init().
	 */
	private OnInitComplete onInitComplete;
	/**
	 * Reports each purchase outcome, from the consume results or from a rejected server post.
	 */
	private OnPaymentComplete onPaymentComplete;
	private boolean process;
	/**
	 * Supplied by the caller and reused for the wait state and the server-send state.
	 */
	private ProgressDialog progressDialog;
	
	
	/**
	 * May be called again; the old helper is disposed first, so only one billing connection stays
	 * open. With no network, the dialog is cancelled and neither init callback is called.
	 */
	public void init(OnInitComplete onInitComplete, OnPaymentComplete onPaymentComplete,
			ProgressDialog progressDialog) {
		
		this.progressDialog = progressDialog;
		
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;				
		}
		
		this.onInitComplete = onInitComplete;
		this.onPaymentComplete = onPaymentComplete;
		
		showWait();
		
		if (GameUtil.haveNetworkConnection(context)) {
			// InAppConfig must be initialised before STORE_KEYS_MAP is read a few lines below for
			// the Play public key.
			InAppConfig.init();
			OpenIabHelper.Options options = new OpenIabHelper.Options.Builder()
			.addAvailableStoreNames("com.google.play")
			.addPreferredStoreName("com.google.play")
            .setStoreSearchStrategy(2)
            .addStoreKey("com.google.play", InAppConfig.STORE_KEYS_MAP.get("com.google.play"))
            .build();
			mHelper = new OpenIabHelper(context, options);
			// Setup is asynchronous; its result arrives in onIabSetupFinishedListener.
			mHelper.startSetup(onIabSetupFinishedListener);		
		} else {
			showError();
		}
	}
	
	/**
	 * Request code 10001 must come back through handleActivityResult() for
	 * purchaseFinishedListener to fire.
	 */
	public void purchase(Activity activity, String inAppId) {
		mHelper.launchPurchaseFlow(activity, inAppId, 10001, purchaseFinishedListener);
	}
	
	/**
	 * Returns false before init(), so the caller then handles the result itself.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (mHelper != null) {
			return mHelper.handleActivityResult(requestCode, resultCode, data);
		} else {
			return false;
		}
	}
	
	private OnIabSetupFinishedListener onIabSetupFinishedListener =	new OnIabSetupFinishedListener() {
		public void onIabSetupFinished(IabResult result) {
			Log.d(TAG, "onIabSetupFinishedListener: [" + result.isSuccess() + "]");
			
			//если инициализация успешна
			if (result.isSuccess()) {
				//запускаем в отдельном потоке
				
				ThreadUtil.executeInBG(new Runnable() {
					public void run() {
						// Starts true and is cleared only once the inventory query is posted. An
						// empty server list, a bad response, a RemoteException or any other
						// exception all end in onError.
						boolean error = true;
						try {	
							
							// Clears the previous list before the server is asked again.
							ShopUtil.clearShopItems();
							
							
							// Получ. список возможн. платежей с сервера приложения.
							final ShopItems si = ShopUtil.requestProducts();
							
							if (si != null && si.hasItems()) {
								//sku для запроса InAppBillingService
								final ArrayList<String> skuList = new ArrayList<String>();
								// Для запроса InAppBillingService
								for (ShopItem item : si.getItems()) {
									skuList.add(item.inAppId);
								}
								InAppConfig.updateSKU(skuList);
								
								Bundle querySkus = new Bundle();
								// ITEM_ID_LIST is the key the billing service reads the requested
								// product IDs from.
								querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
								
								try {
									// сервис биллинга берём через рефлексию из внутренних полей OpenIAB
									Field f = OpenIabHelper.class.getDeclaredField("appstore");
									f.setAccessible(true);
									GooglePlay googlePlay = (GooglePlay) f.get(mHelper);
									IabHelper iabHelper = (IabHelper) googlePlay.getInAppBillingService();
									f = IabHelper.class.getDeclaredField("mService");
									f.setAccessible(true);
									IInAppBillingService mService = (IInAppBillingService) f.get(iabHelper);
								    // Billing API version 3, "inapp" products only. Any
								    // RESPONSE_CODE but OK leaves error set.
								    Bundle skuDetails =  mService.getSkuDetails(3, 
				                           AppApplication.getAppContext().getPackageName(), "inapp", querySkus);

				                    
				                    // A bundle with no RESPONSE_CODE also leaves error set.
				                    if (skuDetails.containsKey("RESPONSE_CODE")) {
				                        if (skuDetails.getInt("RESPONSE_CODE") == IabHelper.BILLING_RESPONSE_RESULT_OK) {
				                            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				                            
				                            if (responseList != null && responseList.size() > 0) {
				                            	ArrayList<ShopItem> items = new ArrayList<ShopItem>(responseList.size());
					                            for (String thisResponse : responseList) {
					                                try {
														// Entries missing any of the four fields read below
														// throw JSONException and are skipped.
														JSONObject object = new JSONObject(thisResponse);
														
														ShopItem shopItem = new ShopItem();
														shopItem.inAppId = object.getString("productId");
														shopItem.price = object.getString("price");
														shopItem.currency = object.getString("price_currency_code");
														// Price times one million, so a price of 1.99
														// arrives as 1990000.
														shopItem.priceMicros = object.getInt("price_amount_micros");
														
														ShopItem fromServer = si.getShopItem(shopItem.inAppId);
														
														// realMoney is not in the Play response, so it comes
														// from the server's item with the same productId.
														shopItem.realMoney = fromServer.realMoney;
														
														items.add(shopItem);
													} catch (JSONException e) {
														//ignore
													}
					                            	
					                            } 
					                            // сортируем по цене
					                            Collections.sort(items, new Comparator<ShopItem>() {
													@Override
													public int compare(ShopItem lhs, ShopItem rhs) {
														// Sorts in ascending order of price.
														return lhs.priceMicros - rhs.priceMicros;
													}
												});
					                            
					                            //убираем дорогое значение, если есть дешевле и больше
					                            for (int i = 0; i < items.size(); i++) {
					                            	// Of two adjacent items with equal priceMicros, the
					                            	// earlier is removed only if it has less realMoney.
					                            	// For example, with [990000/100, 990000/150,
					                            	// 1990000/300], index 0 is dropped, leaving the 150
					                            	// item and the 1990000 item.
					                            	if (i < items.size()-1) {
					                            		ShopItem itemThis = items.get(i);
					                            		ShopItem itemNext = items.get(i+1);
					                            		
					                            		if ((itemThis.priceMicros == itemNext.priceMicros)
					                            				&& (itemThis.realMoney < itemNext.realMoney)) {
					                            			//remove this item and back i to 1 position
					                            			items.remove(i);
					                            			// Steps back so that, after the loop increment, the
					                            			// item that slid into index i is compared with its
					                            			// new neighbour.
					                            			i--;
					                            			continue;
					                            		}
					                            	} 
					                            }				                            
					                            
					                            ShopItems shopItems = new ShopItems();
					                            shopItems.items = items;
					                            shopItems.creationTime = System.currentTimeMillis();

					                            // Replaces the shared list that the inventory and
					                            // purchase listeners read later.
					                            ShopUtil.shopItems = shopItems;
					                            
					                            // Получ. инфу по каждой покупке.
												if (shopItems.hasItems()) {
													
													// Only the IDs that survived filtering are checked
													// for owned purchases.
													final List<String> skuListHelper = new ArrayList<String>(shopItems.getItems().size());
													for (ShopItem item : shopItems.getItems()) {
														skuListHelper.add(item.inAppId);
													}
													//проверяем покупки запросив их статус у гугла			
													ThreadUtil.postOnUiThread(new Runnable() {
														@Override
														public void run() {
															// The first argument, false, skips a second
															// SKU-details request, since prices were just
															// loaded.
															mHelper.queryInventoryAsync(false, skuListHelper, queryInventoryFinishedListener);
														}
													});
													
													// onComplete fires as soon as the query is
													// scheduled, before any owned purchases are
													// processed.
													error = false;
												}
				                            }
				                        }
				                    }

								} catch (RemoteException e) {
									//nothing
								}
							}
						} catch (Exception e) {
							// The failure is logged and the dialog cancelled; onError then follows
							// below.
							Log.e(TAG, "Error", e);
							showError();
						}
						
						if (!error) {
							// Both callbacks run on the background thread, not the UI thread.
							onInitComplete.onComplete();
						} else {
							onInitComplete.onError();
						}
					}
				});
			} else {
				// сообщение проблема с магазином
				dismissInProcessDialog();
				// When setup fails, the dialog is closed and an alert shown, and onInitComplete is
				// not called.
				AlertUtility.showAlertDialog(context, R.string.attention, R.string.billing_unavailable_0);
			}
		}
	};

	private QueryInventoryFinishedListener queryInventoryFinishedListener = new QueryInventoryFinishedListener() {														
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // On success, credits purchases still owned from earlier sessions.
            if (result.isSuccess()) {
            	//отправить покупки на сервер
				final List<Purchase> purchases = new ArrayList<Purchase>();				
				// Only purchases whose IDs are in the current shop list are collected.
				for (ShopItem item : ShopUtil.shopItems.getItems()) {
					Purchase purchase = inventory.getPurchase(item.inAppId);
					if (purchase != null) {
						purchases.add(purchase);
					}
				}
				
				// Server posts run off the UI thread.
				ThreadUtil.executeInBG(new Runnable() {
					public void run() {
						boolean hasErrors = false;
						for (Purchase purchase : purchases) {
							// A purchase is consumed only after the server accepts it; a rejected
							// one stays owned and is found again by the next init().
							boolean result = ShopUtil.doPayPostRequest(purchase);
							
							// error
							if (!hasErrors && !result) {
								// A single flag, so only one support toast is shown however many
								// posts fail.
								hasErrors = true;
							}
							
							if (result) {
								//ok consume!
								mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
									public void onConsumeFinished(Purchase purchase, IabResult result) {
										
										// Toasts are posted to the UI thread because this callback
										// may not run on it.
										ThreadUtil.postOnUiThread(new Runnable() {
											@Override
											public void run() {														
												if (result.isSuccess()) {
													Toast.makeText(context, R.string.byu_consume, Toast.LENGTH_SHORT).show();
												} else {
													Toast.makeText(context, R.string.go_to_support, Toast.LENGTH_SHORT).show();	
												}
											}
										});

									}
								});
							}
						}
						
						if (hasErrors) {
							ThreadUtil.postOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context, R.string.go_to_support, Toast.LENGTH_SHORT).show();											
								}
							});
						}
					}
				});
            } else {
            	// A failed inventory query only cancels the dialog.
            	showError();
            }
        }
        
    };
    
    /**
     * Calls onPaymentComplete once per consume result; for the single-item list from
     * purchaseFinishedListener, that is exactly one call.
     */
    private OnConsumeMultiFinishedListener onConsumeMultiFinishedListener = new OnConsumeMultiFinishedListener() {
		@Override
		public void onConsumeMultiFinished(List<Purchase> purchases,	List<IabResult> results) {
			for (int i = 0; i < results.size(); i++) {
				IabResult iabResult = results.get(i);
				if (iabResult.isSuccess()) {
					onPaymentComplete.onComplete();
				} else {
					onPaymentComplete.onError();						
				}
			}
		}
	};
    
	private OnIabPurchaseFinishedListener purchaseFinishedListener = new OnIabPurchaseFinishedListener() {
		 public void onIabPurchaseFinished(IabResult result, final Purchase purchase) 
		 {
			 // On success, the purchase is posted to the server, then consumed and reported as
			 // analytics.
			 if (result.isSuccess()) {
				   
				final boolean isProcessed = true;
				// Shows the server-send message while the post runs.
				showInProcessDialog();
				ThreadUtil.executeInBG(new Runnable() {
					@Override
					public void run() {
						process = isProcessed;
						// запрос на сервер
						boolean result = ShopUtil.doPayPostRequest(purchase);
						if (result) {
							// Wrapped in a one-item list so the result goes through
							// onConsumeMultiFinishedListener to onPaymentComplete.
							mHelper.consumeAsync(Collections.singletonList(purchase), onConsumeMultiFinishedListener);
							ShopItem purchaseShopItem = ShopUtil.shopItems.getShopItem(purchase.getSku());
							if (purchaseShopItem != null) {
								
								// Converts micros back to currency units: 1990000 becomes 1.99.
								double revenue = purchaseShopItem.priceMicros / 1000000.0;
								Map<String, Object> eventValue = new HashMap<String, Object>();
								eventValue.put(AFInAppEventParameterName.REVENUE, revenue);
								eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "GAME_CURRENCY");
								eventValue.put(AFInAppEventParameterName.CONTENT_ID, purchaseShopItem.inAppId);
								eventValue.put(AFInAppEventParameterName.CURRENCY, purchaseShopItem.currency);
								// Sends an AppsFlyer purchase event, only when the SKU is still in
								// the shop list.
								AppsFlyerLib.getInstance().trackEvent(AppApplication.getAppContext(), AFInAppEventType.PURCHASE, eventValue);
							}
						} else {
							// The server rejected the purchase, so it is not consumed.
							onPaymentComplete.onError();
						}
					}					
				});
			
			} else {
				//вывод сообщение при ошибках
				if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
					// An already-owned item is still waiting to be credited, so the user is asked
					// to complete it.
					AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_to_complete);
				} else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
					// отмена пользователем, сообщение не выводим
				} else {
					// Any other failure except a user cancel shows a try-later alert.
					AlertUtility.showAlertDialog(context, R.string.attention, R.string.shop_try_later);
				}
			}
		 }
	};
	
	/**
	 * Releases the billing connection and closes the dialog; meant for the host's teardown.
	 */
	public void destroy() {
		if (mHelper != null) {
			mHelper.dispose();
		}
		dismissInProcessDialog();
	}
	
    private void showInProcessDialog() {
    	progressDialog.setMessage(context.getString(R.string.buy_send_to_server));
    	progressDialog.show();
    }
    
    private void dismissInProcessDialog() {
    	progressDialog.cancel();
    }
    
    private void showWait() {
    	progressDialog.show();
    }
    
    /**
     * Only cancels the dialog; the user sees no error message from here.
     */
    private void showError() {
    	progressDialog.cancel();
    }
	
	
	// interfaces
	public interface OnInitComplete {
		/**
		 * Called after prices load and the inventory check is scheduled.
		 */
		void onComplete();
		/**
		 * Called when no usable product list could be built.
		 */
		void onError();
	}
	
	public interface OnPaymentComplete {	
		/**
		 * Called when the server rejects a purchase or consuming it fails.
		 */
		void onComplete();
		void onError();
	}

}
