/*
 * Hosts a game site in a WebView, with a navigation panel, pull-to-refresh, an error screen with
 * retry, and an in-app shop page. Navigation goes through loadUrl. It sends bank URLs to the shop
 * flow and all other URLs to the WebView with GameUtil.headers, and each real load starts a
 * 20-second Timeout that onPageFinished stops. If the Timeout fires first, it saves the current
 * URL, halts loading and shows the error screen. onPageFinished reads the user_id cookie to build
 * or refresh the GameUtil profile, saves it, and reveals the WebView after 1500 ms. The shop path
 * creates a GoogleShopHelper, posts item prices as JSON to the bank URL and renders the HTML
 * reply; page scripts buy through Android.pay, and billing results return through
 * onActivityResult.
 */
package ru.lorvator.coreapp.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.List;
import java.util.concurrent.ScheduledFuture;

import org.json.JSONException;
import org.json.JSONObject;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.model.ShopItem;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.fcm.FCMUtil;
import ru.lorvator.coreapp.ui.fragments.ErrorFragment;
import ru.lorvator.coreapp.util.AlertUtility;
import ru.lorvator.coreapp.util.CacheUtils;
import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.GoogleShopHelper;
import ru.lorvator.coreapp.util.HttpUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.coreapp.util.ProgressDialogHelper;
import ru.lorvator.coreapp.util.ThreadUtil;
import ru.lorvator.coreapp.util.shop.ShopUtil;

public class GameActivityOpenIAB extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener
{

	/**
	 * Milliseconds after which a shop init that lastInitShop still marks as pending counts as
	 * stale, so doBankLoad may start another one.
	 */
	private static final long INIT_SHOP_INTERVAL = 5000;
	/**
	 * Minimum gap in milliseconds between two accepted pay calls from the page; calls that come
	 * sooner are dropped.
	 */
	private static final long SHOP_PURCHASE_INTERVAL = 2000;

	private Activity activity;
	/**
	 * Start time of the pending shop init, or 0 when none is pending; both init callbacks set it
	 * back to 0.
	 */
	private long lastInitShop;
	/**
	 * Time of the last accepted purchase; 0 means none has been accepted yet.
	 */
	private long lastPurchaseTime;
	/**
	 * One dialog slot shared by the wait dialog and the shop dialog; showWaitFragment and
	 * doBankLoad cancel what it holds before replacing it, and shop callbacks cancel whatever it
	 * holds when they run.
	 */
	private ProgressDialog progressDialog;

	private WebView webView;
	private LinearLayout navigate_panel;
	/**
	 * True while the error screen is shown; loadUrl and reloadActivity clear it, and
	 * onPageFinished skips profile handling and reveal while it is set.
	 */
	private boolean is_error = false;
	private SwipeRefreshLayout swipe;
	private GoogleShopHelper shopHelper;
	private final String TAG = "GameActivityOpenIAB";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game);
		AppApplication.sendActivityHit(this);
		activity = this;
		// The WebView starts hidden and stays so until onPageFinished reveals it after a load that
		// ended outside the error state.
		initWebView();
		ImageView btn_game_home = (ImageView)findViewById(R.id.btn_game_home);
		if(btn_game_home != null)
		{
			btn_game_home.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Home and profile only check for a connection, while the bank button needs a
					// profile, which onPageFinished sets only after it finds a user_id cookie.
					if(GameUtil.haveNetworkConnection(GameActivityOpenIAB.this))
					{
						String url = GameUtil.getGameUrl();
						loadUrl(url);
					}
					else
						Toast.makeText(GameActivityOpenIAB.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
				}
			});
		}
		ImageView btn_game_profile = (ImageView)findViewById(R.id.btn_game_profile);
		if(btn_game_profile != null)
		{
			btn_game_profile.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(GameUtil.haveNetworkConnection(GameActivityOpenIAB.this))
					{
						String url = GameUtil.getProfileUrl();
						loadUrl(url);
					}
					else
						Toast.makeText(GameActivityOpenIAB.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
				}
			});
		}
		ImageView btn_game_bank = (ImageView)findViewById(R.id.btn_game_bank);
		if(btn_game_bank != null)
		{
			btn_game_bank.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(GameUtil.getProfile() == null)
						Toast.makeText(GameActivityOpenIAB.this, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
					else
						loadUrl(GameUtil.getBankUrl());
				}
			});
		}
		ImageView btn_game_menu = (ImageView)findViewById(R.id.btn_game_menu);
		if(btn_game_menu != null)
		{
			btn_game_menu.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(GameActivityOpenIAB.this, MainActivity.class);
					// REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
					// a new copy.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
				}
			});
		}
		ImageView btn_game_reload = (ImageView)findViewById(R.id.btn_game_reload);
		if(btn_game_reload != null)
		{
			btn_game_reload.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onRefresh();
				}
			});
		}
		swipe = (SwipeRefreshLayout)findViewById(R.id.swipe);
		if(swipe != null)
		{
			swipe.setOnRefreshListener(this);
			// Hidden together with the WebView until onPageFinished makes both visible.
			swipe.setVisibility(View.GONE);
		}
		showNavigatePanel();
		// Hide the navigation panel while the soft keyboard takes up a large part of the screen
		final View rootView = getWindow().getDecorView().findViewById(android.R.id.content);
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				// Example: the root view is 2000 px high and the content is 1100 px with the
				// keyboard open, so the difference of 900 is more than the quarter of 500 and the
				// panel hides.
				int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
				int heightQuarter = rootView.getRootView().getHeight() / 4;
				// With GAME_MENU off the listener does nothing, so the panel keeps the GONE state
				// that showNavigatePanel gave it.
				if(PreferenceHelper.getBoolean("GAME_MENU"))
				{
					if(heightDiff > heightQuarter)
						navigate_panel.setVisibility(View.GONE);
					else
						navigate_panel.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Only image hits build a menu; links, text and other hit types add no items.
		WebView.HitTestResult result = webView.getHitTestResult();

		if(result != null && (result.getType() == WebView.HitTestResult.IMAGE_TYPE || result.getType() == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE))
		{
			final String extra = result.getExtra();

			final MenuItem.OnMenuItemClickListener handler = new MenuItem.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					switch(item.getItemId())
					{
						case 1:
							if(extra.contains("/images/"))
							{
								String bb = "[img=" + extra.substring(extra.indexOf("/images/"), extra.length()) + "]";
								ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
								ClipData clip = ClipData.newPlainText("label", bb);
								clipboard.setPrimaryClip(clip);
							}
							break;
						case 2:
							// Item 2 copies the full image URL as plain text.
							ClipboardManager clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip = ClipData.newPlainText("label", extra);
							clipboard.setPrimaryClip(clip);
							break;
					}
					return true;
				}
			};
			menu.setHeaderIcon(R.drawable.app_icon);
			menu.setHeaderTitle(extra);
			menu.add(0, 1, 0, R.string.btn_menu_bb_code)
					.setOnMenuItemClickListener(handler);
			menu.add(0, 2, 0, R.string.btn_menu_link)
					.setOnMenuItemClickListener(handler);
		}
	}

	private void showWaitFragment()
	{
		// Any earlier dialog is cancelled first, so at most one is left open.
		hideWaitFragment();
		progressDialog = ProgressDialogHelper.getDialog(this, getResources().getString(R.string.wait_fragment_def_text));
		progressDialog.show();
	}

	private void hideWaitFragment()
	{
		if(progressDialog != null)
			progressDialog.cancel();
	}

	private Timeout timeout;

	private void startTimeout()
	{
		// Only one timer is live; the older one is stopped before a new one is scheduled.
		stopTimeout();
		timeout = new Timeout();
		// The run fires 20000 ms later unless stopTimeout cancels it first.
		timeout.future = ThreadUtil.executeInBG(timeout, 20000);
	}

	private void stopTimeout()
	{
		if(timeout != null)
			timeout.stop();
	}

	private void showErrorFragment(int textId, int repeatTextId, int repeatTextColor, View.OnClickListener onClickListener)
	{
		ErrorFragment fragment = new ErrorFragment();
		fragment.setText(textId);
		fragment.setRepeatText(repeatTextId);
		fragment.setRepeatTextColor(repeatTextColor);
		fragment.setRepeatOnClickListener(onClickListener);
		// commitAllowingStateLoss lets this run after state is saved, as when the timeout fires in
		// the background, at the cost of the fragment not being restored.
		getFragmentManager().beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss();
		activity.findViewById(R.id.fragment).setVisibility(View.VISIBLE);
	}

	private void showErrorFragmentWithRefresh()
	{
		// The flag, progress views, WebView and swipe are all hidden, and the retry action calls
		// reloadActivity.
		is_error = true;
		hideWaitFragment();
		getProgressBar().setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		swipe.setVisibility(View.GONE);
		showErrorFragment(R.string.error_connection,
				R.string.error_connection_try_again,
				R.color.lightblue,
				new View.OnClickListener()
				{
					public void onClick(View v)
					{
						reloadActivity();
					}
				});
	}

	protected void initWebView()
	{
		webView = (WebView)findViewById(R.id.web_view);
		webView.setVisibility(View.GONE);
		WebSettings settings = webView.getSettings();
		// 16 MB app cache in the app's cache directory; LOAD_DEFAULT uses cached data according to
		// the HTTP cache headers.
		settings.setAppCacheEnabled(true);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		settings.setAppCacheMaxSize(1024 * 1024 * 16);
		settings.setAppCachePath(getApplicationContext().getCacheDir().getPath());
		settings.setJavaScriptEnabled(true);
		webView.setWebViewClient(new MyWebViewClient());
		registerForContextMenu(webView);
		// Exposes JSInterface to page scripts as window.Android, so a page can start a purchase
		// with Android.pay.
		webView.addJavascriptInterface(new JSInterface(), "Android");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// After a billing result, onActivityResult has set this flag, so this resume only clears
		// it and leaves the shop page in place.
		if(shopHelperResult)
			shopHelperResult = false;
		else if(PreferenceHelper.getNeedClear())
		{
			// A pending clear rebuilds the WebView setup, wipes its cache and the cookies, resets
			// the flag and loads the start page.
			initWebView();
			webView.clearCache(true);
			CacheUtils.clearCookie(this);
			PreferenceHelper.setNeedClear(false);
			loadUrl(GameUtil.getGameStartUrl());
		}
		else
		{
			if(GameUtil.haveNetworkConnection(this))
			{
				// Target priority: saved last URL, then the intent's URL if it is on the game
				// domain, then the WebView's current URL.
				String url = GameUtil.getLastUrl();
				if(url == null)
				{
					url = getIntent().getStringExtra(GameUtil.PARAM_URL);
					if(!isGameUrl(url))
						url = null;
				}

				if(url == null)
					url = webView.getUrl();

				// With no profile and a new target, the old page is blanked and hidden and a wait
				// dialog stays up until onPageFinished hides it.
				if(GameUtil.getProfile() == null && url != null && !url.equals(webView.getUrl()) && !((url + "/").equals(webView.getUrl())))
				{
					webView.clearView();
					webView.clearCache(false);
					webView.setVisibility(View.GONE);
					showWaitFragment();
				}

				// A target equal to the current URL, or equal once a slash is added (x and x/), is
				// not loaded again.
				if(url != null && !url.equals(webView.getUrl()) && !((url + "/").equals(webView.getUrl())))
				{
					loadUrl(url);
				}
			}
			else
			{
				showErrorFragmentWithRefresh();
			}
			showNavigatePanel(); //Делаем видимым или не видимым навигационное меню
			GameUtil.clearBadges(this);
		}
	}

	private boolean isGameUrl(String url)
	{
		// Null URLs and URLs without a host, such as mailto: links, are not game URLs; the host
		// match ignores case.
		if(url == null)
			return false;
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(GameUtil.getGameDomain());
	}

	private void showNavigatePanel()
	{
		// The view is looked up again on each call, which also sets the field that the layout
		// listener uses.
		navigate_panel = (LinearLayout)findViewById(R.id.navigate_panel);
		if(navigate_panel != null)
			navigate_panel.setVisibility(PreferenceHelper.getBoolean("GAME_MENU") ? View.VISIBLE : View.GONE);

	}

	private void reloadActivity()
	{
		// Retry loads the last URL straight into the WebView, bypassing loadUrl's bank routing;
		// the timeout is restarted in both branches.
		is_error = false;
		swipe.setVisibility(View.GONE);
		webView.setVisibility(View.GONE);
		if(GameUtil.haveNetworkConnection(this))
		{
			showWaitFragment();
			String url = GameUtil.getLastUrl();
			webView.loadUrl(url, GameUtil.headers);
		}
		else
			showErrorFragmentWithRefresh();
		startTimeout();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A saved last URL wins; the intent's URL is used only when none is saved and it is on the
		// game domain. The chosen URL goes into the current intent and becomes the last URL, which
		// onResume then loads.
		String url = GameUtil.getLastUrl();
		Bundle bundle = intent.getExtras();
		if(bundle != null && url == null)
		{
			url = bundle.getString(GameUtil.PARAM_URL);
			if(!isGameUrl(url))
				url = null;
		}

		if(url != null)
			getIntent().putExtra(GameUtil.PARAM_URL, url);

		if(url != null)
			GameUtil.updateLastUrl(url);
	}

	@Override
	public void onBackPressed()
	{
		// Walks back from the current entry to the nearest one starting with http, skipping
		// entries such as about:blank. Example: history [game page, about:blank] with current
		// index 1 tries index 0 at offset -1 and goes back there. If no entry matches, history is
		// cleared and MainActivity comes to the front.
		if(webView.canGoBack())
		{
			WebBackForwardList list = webView.copyBackForwardList();
			int current = list.getCurrentIndex();
			int history = current - 1;
			while(webView.canGoBackOrForward(history - current))
			{
				WebHistoryItem item = list.getItemAtIndex(history);
				if(item.getUrl().startsWith("http"))
				{
					webView.goBackOrForward(history - current);
					return;
				}
				history--;
			}
			webView.clearHistory();
		}
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		overridePendingTransition(R.anim.anim_slide_in_left, R.anim.anim_slide_out_right);
	}

	private ProgressBar getProgressBar()
	{
		return (ProgressBar)findViewById(R.id.title_progress);
	}

	@Override
	public void onRefresh()
	{
		// The spinner is also turned on when the reload button calls this directly.
		swipe.setRefreshing(true);
		ReLoadWebView();
	}

	private void ReLoadWebView()
	{
		// Before any page has loaded there is nothing to reload: only the spinner stops.
		if(webView.getUrl() == null)
			swipe.setRefreshing(false);
		else
			loadUrl(webView.getUrl());
	}

	private void loadUrl(String url)
	{
		// Any new load leaves the error state and hides the error container.
		if(is_error)
		{
			is_error = false;
			activity.findViewById(R.id.fragment).setVisibility(View.GONE);
		}
		// about:blank is never handed to the WebView: this branch only stops the progress bar and
		// spinner, and Timeout halts the WebView itself right after.
		if(url.equals("about:blank"))
		{
			getProgressBar().setVisibility(View.GONE);
			swipe.setRefreshing(false);
		}
		else
		{
			String bankUrl = GameUtil.getBankUrl();
			// Any URL that begins with the bank URL, query variants included, goes to the shop
			// flow instead of the WebView.
			if(url.startsWith(bankUrl))
				doBankLoad();
			else
				webView.loadUrl(url, GameUtil.headers);
			// Every load restarts the 20000 timeout. The about:blank call loads nothing, so it
			// starts none.
			startTimeout();
		}
	}

	private void updateInitShop()
	{
		// Example: an init that started at t=1000 is cleared at t=7000, since 6000 > 5000, but at
		// t=4000 it still counts as pending and doBankLoad does nothing.
		if(lastInitShop > 0 && System.currentTimeMillis() - lastInitShop > INIT_SHOP_INTERVAL)
			lastInitShop = 0;
	}

	private void doBankLoad()
	{
		updateInitShop();
		// Only one init may run within the interval, so repeated bank requests are dropped.
		if(lastInitShop <= 0)
		{
			lastInitShop = System.currentTimeMillis();
			hideWaitFragment();
			progressDialog = ProgressDialogHelper.getDialog(activity, getString(R.string.shop_init));
			shopHelper = new GoogleShopHelper(this);
			shopHelper.init(new GoogleShopHelper.OnInitComplete()
			{
				@Override
				public void onComplete()
				{
					ThreadUtil.executeInBG(new Runnable()
					{
						@Override
						public void run()
						{
							// The POST runs off the UI thread and the page is rendered on it; a
							// null result, from a JSON failure, shows an alert instead.
							final String shopPageContent = loadShopPageContent(null, ShopUtil.shopItems.items);
							if(shopPageContent != null)
								ThreadUtil.postOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// The game URL as base resolves the page's relative links
										// against the game site; a null history URL leaves
										// about:blank as the history entry.
										webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPageContent, "text/html", "UTF-8", null);
										ThreadUtil.postOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												// The dialog closes 1500 ms after the page load is
												// started.
												progressDialog.cancel();
											}
										}, 1500);
									}
								});
							else
								ThreadUtil.postOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
										progressDialog.cancel();
									}
								});
						}
					});
					// The pending marker is cleared once the fetch is queued, not when the page
					// arrives.
					lastInitShop = 0;
					Log.i(TAG, "INIT STOP FALSE");
				}

				@Override
				public void onError()
				{
					ThreadUtil.postOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
							progressDialog.cancel();
						}
					});
					lastInitShop = 0;
					Log.i(TAG, "INIT STOP FALSE");
				}
			}, new GoogleShopHelper.OnPaymentComplete()
			{
				@Override
				public void onComplete()
				{
					ThreadUtil.executeInBG(new Runnable()
					{
						@Override
						public void run()
						{
							final String shopPageContent = loadShopPageContent(null, ShopUtil.shopItems.items);
							if(shopPageContent != null)
								ThreadUtil.postOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										// After a purchase the shop page is fetched and rendered
										// again, this time with the game URL as its history entry.
										webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPageContent, "text/html", "UTF-8", GameUtil.getGameUrl());
										ThreadUtil.postOnUiThread(new Runnable()
										{
											@Override
											public void run()
											{
												progressDialog.cancel();
											}
										}, 1500);
									}
								});
							else
								ThreadUtil.postOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
										progressDialog.cancel();
									}
								});
						}
					});
				}

				@Override
				public void onError()
				{
					ThreadUtil.postOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
							progressDialog.cancel();
						}
					});
				}
			}, progressDialog);
		}
	}

	private String loadShopPageContent(String url, List<ShopItem> items)
	{
		String result = null;
		try
		{
			JSONObject root = new JSONObject();
			JSONObject jsonPrice;
			// The currency comes from the first item, so an empty list throws
			// IndexOutOfBoundsException, which this catch does not handle.
			root.put("currency", items.get(0).currency);
			JSONObject jsonPrices = new JSONObject();
			for(ShopItem item : items)
			{
				jsonPrice = new JSONObject();
				jsonPrice.put("price", item.price);
				jsonPrice.put("gold", item.realMoney);
				// Example body: data={"currency":C,"prices":{"id1":{"price":P,"gold":G}}}, with
				// one entry per inAppId; a repeated inAppId overwrites the earlier one.
				jsonPrices.put(item.inAppId, jsonPrice);
			}
			root.put("prices", jsonPrices);
			// A null url posts to the bank URL; shouldOverrideUrlLoading passes the clicked bank
			// link instead.
			String postUrl = url == null ? GameUtil.getBankUrl() : url;
			// Sends the saved profile cookies plus a client cookie from Configuration;
			// getProfile() must not be null here.
			HttpUtil.Header[] headers = new HttpUtil.Header[]{new HttpUtil.Header("Cookie", GameUtil.getProfile().cookies), new HttpUtil.Header(Configuration.getString("cookie.client.name"), Configuration.getString("cookie.client.value"))};
			HttpUtil.PostResult postResult = HttpUtil.doPost(postUrl, "data=" + root.toString(), headers);
			result = postResult.getResponse();
		}
		catch(JSONException ignore)
		{
		}
		// Null only when building the JSON failed; otherwise it is the response text.
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(shopHelper != null)
		{
			// Set before handling, so the following onResume keeps the current page.
			shopHelperResult = true;
			if(!shopHelper.handleActivityResult(requestCode, resultCode, data))
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Stopping the timeout clears its active flag, so a UI step it already posted does nothing
		// after destruction.
		if(shopHelper != null)
			shopHelper.destroy();
		stopTimeout();
		super.onDestroy();
	}

	/**
	 * One-shot timer. stop() clears active, so a run that still gets scheduled posts nothing, and
	 * a UI step it already posted does nothing. cancel(false) does not interrupt a run already in
	 * progress.
	 */
	public class Timeout implements Runnable
	{
		/**
		 * Handle from ThreadUtil.executeInBG that stop uses to cancel the scheduled run.
		 */
		private ScheduledFuture future;
		/**
		 * volatile because stop writes it on the UI thread while run reads it on a background
		 * thread.
		 */
		private volatile boolean active = true;

		@Override
		public void run()
		{
			if(active)
			{
				ThreadUtil.postOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if(!active)
							return;
						// The current URL is saved so that retry returns to it; the page is then
						// blanked, halted and replaced by the error screen.
						String url = webView.getUrl();
						GameUtil.updateLastUrl(url);
						loadUrl("about:blank");
						webView.stopLoading();
						showErrorFragmentWithRefresh();
					}
				});
			}
		}

		public void stop()
		{
			active = false;
			future.cancel(false);
		}
	}

	class JSInterface
	{
		@JavascriptInterface
		public void pay(String items)
		{
			if(shopHelper != null)
			{
				long currentTime = System.currentTimeMillis();
				// Example: calls at 0, 1500 and 2500 ms since the last purchase: the first is
				// accepted, the second dropped (1500 <= 2000), the third accepted (2500 > 2000).
				if(lastPurchaseTime == 0 || currentTime - lastPurchaseTime > SHOP_PURCHASE_INTERVAL)
				{
					lastPurchaseTime = currentTime;
					shopHelper.purchase(GameActivityOpenIAB.this, items);
				}
			}
			else
				AlertUtility.showAlertDialog(activity, getString(R.string.attention), getString(R.string.not_initialize_shop));
		}
	}

	/**
	 * Set by onActivityResult and consumed by the next onResume.
	 */
	private boolean shopHelperResult = false;

	private class MyWebViewClient extends WebViewClient
	{
		/**
		 * Fragment stripped from the last URL routed here, applied by onPageFinished; reset on
		 * each game-domain link.
		 */
		private String anchor;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if(url != null)
				if(url.startsWith(GameUtil.getBankUrl()))
				{
					// Bank links containing link or act are posted to that exact URL and rendered;
					// other bank URLs restart the shop init through doBankLoad. Both need a
					// profile for the POST cookies.
					if(url.contains("link") || url.contains("act"))
					{
						if(GameUtil.getProfile() == null)
						{
							Toast.makeText(GameActivityOpenIAB.this, R.string.error_need_to_start_game_first, Toast.LENGTH_SHORT).show();
							return true;
						}
						final String _url = url;
						ThreadUtil.executeInBG(new Runnable()
						{
							@Override
							public void run()
							{
								// Unlike doBankLoad, this path shows no dialog and starts no
								// timeout.
								final String shopPageContent = loadShopPageContent(_url, ShopUtil.shopItems.items);
								ThreadUtil.postOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										if(shopPageContent != null)
											webView.loadDataWithBaseURL(GameUtil.getGameUrl(), shopPageContent, "text/html", "UTF-8", null);
										else
											AlertUtility.showAlertDialog(activity, R.string.attention, R.string.error_def_text);
									}
								});
							}
						});
						return true;
					}
					else
						doBankLoad();

					return true;
				}

			// Any other host, or none (a mail or phone link), opens OtherGamesActivity with the
			// more-games URL, not the clicked one.
			if(!isGameUrl(url))
			{
				Intent intent = new Intent(view.getContext(), OtherGamesActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra(GameUtil.PARAM_URL, GameUtil.getMoreGamesUrl());
				intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, GameActivityOpenIAB.class.getSimpleName());
				startActivity(intent);
				return true;
			}
			else if(url.startsWith(GameUtil.getExitUrl()))
				PreferenceHelper.saveProfile(null);

			anchor = null;
			if(url.contains("#"))
			{
				int idx = url.indexOf("#");
				anchor = url.substring(idx + 1, url.length());
				url = url.substring(0, idx);
			}

			// Game links go through loadUrl, so they get the headers and the timeout; returning
			// true stops the WebView's own navigation.
			loadUrl(url);
			return true;
		}

		public void onPageStarted(WebView view, final String url, Bitmap favicon)
		{
			// This overrides WebViewClient.onPageStarted even though it has no @Override
			// annotation.
			getProgressBar().setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, final String url)
		{
			// Every finished page stops the timeout, including pages that ended in the error
			// state.
			stopTimeout();

			if(!is_error)
			{
				if(anchor != null)
				{
					// Escape the anchor so it stays inside the JavaScript string literal
					final String _anchor = anchor.replace("\\", "\\\\").replace("'", "\\'");
					// The hash is set 1000 ms after the finish through a javascript: URL, which
					// moves the page to the anchor.
					ThreadUtil.postOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							webView.loadUrl(
									"javascript:" +
											"function jump() {" +
											"window.location.hash = '#" + _anchor + "'" +
											"} jump(); void(0);"
							);
						}
					}, 1000);
				}

				CookieManager cookieManager = CookieManager.getInstance();
				String cookie = cookieManager.getCookie(GameUtil.getGameUrl());
				if(cookie != null)
				{
					// Example: a=1; user_id=42; b=2 matches the second piece, trimmed to
					// user_id=42, so uID is 42. Any piece whose text contains user_id matches.
					String[] cookies = cookie.split(";");
					String uID = null;
					for(String buffer : cookies)
					{
						if(buffer.contains("user_id"))
						{
							buffer = buffer.trim();
							int idx = buffer.indexOf('=');
							uID = buffer.substring(idx + 1, buffer.length());
							break;
						}
					}
					// No user id, or an empty one, clears the in-memory profile.
					if(TextUtils.isEmpty(uID))
						GameUtil.setProfile(null);
					else
					{
						GameUtil.Profile profile = GameUtil.getProfile();
						// A new profile is made when none exists, when it is due for an update, or
						// when the user changed; cookies are stored only when the profile has
						// none, so an existing profile keeps its first cookie string.
						if(profile == null || profile.needToUpdate() || !uID.equals(profile.uID))
						{
							profile = new GameUtil.Profile();
							profile.uID = uID;
							GameUtil.setProfile(profile);
						}
						if(profile.cookies == null)
							profile.cookies = cookie;

						profile.lastUpdateTime = System.currentTimeMillis();
						// The push token is sent off the UI thread when the profile says it is
						// due, and the send time is recorded first.
						if(profile.needToUpdateToken())
						{
							profile.lastUpdatePushToken = System.currentTimeMillis();
							ThreadUtil.executeInBG(new Runnable()
							{
								@Override
								public void run()
								{
									FCMUtil.sendRegistrationToServer();
								}
							});
						}
					}
				}
				GameUtil.updateLastUrl(url);

				// Saved even when the profile is null, which clears the stored profile.
				PreferenceHelper.saveProfile(GameUtil.getProfile());

				// After 1500 ms the page and swipe are shown and the error container is hidden.
				ThreadUtil.postOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						swipe.setVisibility(View.VISIBLE);
						webView.setVisibility(View.VISIBLE);
						activity.findViewById(R.id.fragment).setVisibility(View.GONE);
					}
				}, 1500);
			}
			else
				GameUtil.updateLastUrl(url);
			// Runs in both branches, so the wait dialog, progress bar and spinner always clear
			// 1500 ms after a page finishes.
			ThreadUtil.postOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					hideWaitFragment();
					getProgressBar().setVisibility(View.GONE);
					if(swipe != null)
						swipe.setRefreshing(false);
				}
			}, 1500);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, final String description, final String failingUrl)
		{
			// On M and later the overload below takes over, since it does not call super; this one
			// handles older versions.
			showErrorFragmentWithRefresh();
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
		{
			// On M and later this fires for any failed request, including subresources. Only a
			// failed page replaces it with the error screen.
			if(request.isForMainFrame())
				showErrorFragmentWithRefresh();
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onPageCommitVisible(WebView view, String url)
		{
			super.onPageCommitVisible(view, url);
		}
	}
}
