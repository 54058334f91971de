/*
 * Acts as the launcher screen: on creation it starts the attribution, PlayPhone and Tapjoy SDKs,
 * then asks the server for the client configuration before any button is wired. initParams shows a
 * progress dialog and calls the REST init endpoint. On a good reply it saves the config and calls
 * createView, which sets up the Facebook login, game, share, settings, rate and update buttons. A
 * failed or bad reply loops back into initParams through a retry alert. A missing network sends
 * the user to Wi-Fi settings with initOnResume set, so onResume repeats the request.
 */
package ru.lorvator.coreapp.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.kobakei.ratethisapp.RateThisApp;
import com.playphone.psgn.PSGN;
import com.playphone.psgn.PSGNConst;
import com.playphone.psgn.PSGNHandler;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import ru.lorvator.coreapp.R;
import ru.lorvator.coreapp.api.RestClient;
import ru.lorvator.coreapp.api.model.ClientConfigMessage;
import ru.lorvator.coreapp.core.AppApplication;
import ru.lorvator.coreapp.util.AlertUtility;
import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;
import ru.lorvator.coreapp.util.ProgressDialogHelper;
import ru.lorvator.coreapp.util.ThreadUtil;

public class MainActivity extends AppCompatActivity {
    /**
     * Created only in createView; LoginButton results reach it through onActivityResult.
     */
    private CallbackManager callbackManager;
    private LoginButton loginButton;
    private String TAG = "MainActivity";

    /**
     * Replaced on each showWaitFragment call; hideWaitFragment cancels whichever dialog was stored
     * last, from both the login and the init paths.
     */
    private Dialog progressDialog;
    /**
     * Set when the user leaves for Wi-Fi settings from the no-network alert; onResume clears it
     * and retries initParams once.
     */
    private boolean initOnResume;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The Facebook SDK is initialised before the later uses of AccessToken and LoginButton in
        // createView and getFbInfo.
        FacebookSdk.sdkInitialize(getApplicationContext());

        AppsFlyerLib.getInstance().startTracking(this.getApplication(), Configuration.getString("apps_flyer.key"));
        // Registration is skipped when PreferenceHelper reports AppsFlyer as initialised; both
        // result callbacks store AF_IS_INIT as true, whether conversion data arrived or not.
        if (!PreferenceHelper.isAppsFlyerInit()) {
            AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> map) {
                    // If af_sub1 is absent from the conversion map, get returns null and a null
                    // channel id is saved.
                    String channelId = map.get("af_sub1");
                    PreferenceHelper.setAppsFlyerChannelId(channelId);
                    PreferenceHelper.savePrefer("AF_IS_INIT", true);
                }
                @Override
                public void onInstallConversionFailure(String s) {
                    Log.d(AppsFlyerLib.LOG_TAG, "error getting conversion data: " + s);
                    PreferenceHelper.savePrefer("AF_IS_INIT", true);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> map) {

                }

                @Override
                public void onAttributionFailure(String s) {

                }
            });
        }

        //initialize play phone
        if(GameUtil.getShopType() == Configuration.ShopType.PLAYPHONE) {
            // The secret and icon position are set before PSGN.init is called, and the PlayPhone
            // icon is shown only from the init completion callback.
            String PLAYPHONE_SECRET_KEY = GameUtil.getPlayphoneSecret();

            PSGN.setProperty(PSGNConst.PROPERTY_SECRET_KEY, PLAYPHONE_SECRET_KEY, this);
            // The two Gravity flags are OR-ed into one int and passed as its decimal string.
            PSGN.setProperty(PSGNConst.PROPERTY_ICON_GRAVITY, String.valueOf(Gravity.BOTTOM | Gravity.LEFT), this);

            PSGN.init(this, new PSGNHandler() {
                public void onComplete(HashMap<String,Object> msgData) {
                    PSGN.doAction(PSGNConst.PSGN_SHOW_ICON);
                }

                public void onFail(HashMap<String,Object> msgData) {
                }

            });
        }

        //tapjoy
        Hashtable<String, Object> connectFlags = new Hashtable<String, Object>();
        // The flags table is empty, so Tapjoy connects with its defaults; the listener only logs
        // the outcome.
        Tapjoy.connect(getApplicationContext(), Configuration.getString("tapjoy.key"), connectFlags, new TJConnectListener() {
            @Override
            public void onConnectSuccess() {
                Log.d("Tapjoy.connect", " - Success");
            }

            @Override
            public void onConnectFailure() {
                Log.d("Tapjoy.connect", " - Failure");
            }
        });
        AppApplication.sendActivityHit(this);
        // initParams runs before setContentView, but createView looks up buttons only from the
        // asynchronous server reply, by which time the layout has been set.
        initParams();

        setContentView(R.layout.activity_main);

        // The rate dialog is set up for every shop type except XSOLLA; createView also hides the
        // rate button for that type.
        if (GameUtil.getShopType() != Configuration.ShopType.XSOLLA) { // RateThisApp
            initRate();
        }
    }

    /**
     * Called only from a successful init reply with no required update, after the config has been
     * saved. Each button's visibility depends on the shop type, the saved Facebook flag or the
     * update checks. The method ends by closing the progress dialog.
     */
    private void createView(){

        callbackManager = CallbackManager.Factory.create();
        loginButton = (LoginButton) findViewById(R.id.login_button);
        // Every login outcome closes the progress dialog; only cancel and error also show a toast.
        loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                hideWaitFragment();
            }

            @Override
            public void onCancel() {
                hideWaitFragment();
                Toast.makeText(MainActivity.this, R.string.cancel, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                hideWaitFragment();
                Toast.makeText(MainActivity.this, R.string.error_def_text, Toast.LENGTH_SHORT).show();
                Log.e(TAG, "Error", exception);
            }
        });

        // The login button stays visible only when PreferenceHelper reports a Facebook client.
        if (!PreferenceHelper.isFBClient()) {
            loginButton.setVisibility(View.GONE);
        }

        //btn_game
        final Button btn_game = (Button)findViewById(R.id.btn_game);
        btn_game.setVisibility(View.VISIBLE);
        btn_game.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There are three cases. A required update only shows an alert and never starts
                // the game. An optional update shows an alert whose button launches the game.
                // Otherwise the game launches at once. Each launch checks the network first and
                // shows a toast when there is none.
                if (GameUtil.needUpdate(v.getContext())) {
                    AlertUtility.showAlertDialog(v.getContext(), R.string.attention, R.string.old_version_need_update);
                } else if (GameUtil.hasUpdate(v.getContext())) {
                    AlertUtility.showAlertDialog(v.getContext(), R.string.attention, R.string.old_version_can_update,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (GameUtil.haveNetworkConnection(MainActivity.this)) {
                                        Intent intent = new Intent(MainActivity.this, GameUtil.getGameActivityType());
                                        // REORDER_TO_FRONT brings an existing game activity
                                        // forward instead of stacking a new one; the last-activity
                                        // extra names this screen as the caller.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        intent.putExtra(GameUtil.PARAM_URL, GameUtil.getGameStartUrl());
                                        intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, MainActivity.class.getSimpleName());
                                        startActivity(intent);
                                        MainActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                                    } else {
                                        Toast.makeText(MainActivity.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                } else {
                    if (GameUtil.haveNetworkConnection(v.getContext())) {
                        Intent intent = new Intent(v.getContext(), GameUtil.getGameActivityType());
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        intent.putExtra(GameUtil.PARAM_URL, GameUtil.getGameStartUrl());
                        intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, MainActivity.class.getSimpleName());
                        startActivity(intent);
                        MainActivity.this.overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                    } else {
                        Toast.makeText(v.getContext(), R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        final Button btn_share = (Button)findViewById(R.id.btn_share);
        // Sharing is hidden for XSOLLA and PLAYPHONE shops and shown for every other shop type.
        if (GameUtil.getShopType() == Configuration.ShopType.XSOLLA ||
                GameUtil.getShopType() == Configuration.ShopType.PLAYPHONE) {
            btn_share.setVisibility(View.GONE);
        } else {
            btn_share.setVisibility(View.VISIBLE);
        }
        btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception from building the send intent or starting the chooser is caught
                // and dropped, so the tap then does nothing.
                try
                {
                    Intent i=new Intent(android.content.Intent.ACTION_SEND);
                    i.setType("text/plain");
                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    String sAux = "https://play.google.com/store/apps/details?id=en.over.elems";
                    i.putExtra(android.content.Intent.EXTRA_TEXT, sAux);
                    startActivity(Intent.createChooser(i, getString(R.string.share_with_friends)));
                }
                catch(Exception e)
                {
                }
            }
        });

        final Button btn_settings = (Button)findViewById(R.id.btn_settings);
        btn_settings.setVisibility(View.VISIBLE);
        btn_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), PreferencesActivity.class);
                intent.putExtra(GameUtil.PARAM_LAST_ACTIVITY, MainActivity.class.getSimpleName());
                startActivity(intent);
                overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
            }
        });

        //публикация в гугл плей
        final Button btn_rate = (Button)findViewById(R.id.btn_rate);
        // Shown only outside XSOLLA and while RateThisApp reports the rate dialog as due; a tap
        // opens the store_url resource directly.
        if (GameUtil.getShopType() == Configuration.ShopType.XSOLLA ||
                !RateThisApp.shouldShowRateDialog()) {
            btn_rate.setVisibility(View.GONE);
        } else {
            btn_rate.setVisibility(View.VISIBLE);
        }

        btn_rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String url = getString(R.string.store_url);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }
        });

        // The update button is shown only when an update is required or available and the update
        // URL is non-empty; otherwise it keeps its layout visibility.
        if ((GameUtil.needUpdate(this) || GameUtil.hasUpdate(this)) && !"".equals(GameUtil.getUpdateUrl())) {
            final Button btn_update = (Button) findViewById(R.id.btn_update);
            btn_update.setVisibility(View.VISIBLE);
            btn_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(GameUtil.getUpdateUrl()));
                    startActivity(i);
                }
            });
        }

        hideWaitFragment();
    }

    /**
     * Does nothing until the first showWaitFragment call, since progressDialog starts null.
     */
    private void hideWaitFragment() {
        if (progressDialog != null ) {
            progressDialog.cancel();
        }
    }

    private void showWaitFragment() {
        progressDialog = ProgressDialogHelper.getDialog(this, getResources().getString(R.string.wait_fragment_def_text));
        progressDialog.show();
    }

    /**
     * Fetches the client config for this game id, channel id and version code. With no network it
     * shows an alert whose button opens Wi-Fi settings, and no request is sent. Otherwise the
     * progress dialog stays up until the reply arrives.
     */
    private void initParams() {
        //показ загрузки
        if (!GameUtil.haveNetworkConnection(this)) {
            hideWaitFragment();
            AlertUtility.showAlertDialog(MainActivity.this, R.string.attention, R.string.error_connection, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // back from the network settings, the init request is tried again
                    initOnResume = true;
                    // The settings screen is opened from a runnable posted to the UI thread rather
                    // than inside the click handler itself.
                    ThreadUtil.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        }
                    });
                }
            });
            return;
        } else {
            showWaitFragment();
        }
        RestClient restClient = new RestClient();
        restClient.getApiService().getInitParams(GameUtil.getGameID(), GameUtil.getChannelID(),
                GameUtil.getVerCode(MainActivity.this), new Callback<ClientConfigMessage>() {
            @Override
            public void success(ClientConfigMessage clientConfigMessage, Response response) {
                hideWaitFragment();
                // A null body or any non-zero code is handled like a transport error, so the user
                // gets the same retry alert; error is null in that case.
                if (clientConfigMessage == null || clientConfigMessage.code != 0) {
                   failure(null);
                } else {
                    PreferenceHelper.saveClientConfig(clientConfigMessage.data);
                    // With a required update only the alert is shown and createView is not called;
                    // an optional update shows its alert and still builds the view.
                    if (GameUtil.needUpdate(MainActivity.this)) {
                        AlertUtility.showAlertDialog(MainActivity.this, R.string.attention, R.string.old_version_need_update);
                    } else {
                        if (GameUtil.hasUpdate(MainActivity.this)) {
                            AlertUtility.showAlertDialog(MainActivity.this, R.string.attention, R.string.old_version_can_update);
                        }
                        createView();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                hideWaitFragment();
                AlertUtility.showAlertDialog(MainActivity.this, R.string.attention, R.string.something_wrong, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The retry runs on a posted runnable after the dismiss, and initParams
                        // then checks the network again before sending.
                        ThreadUtil.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                initParams();
                            }
                        });
                    }
                });
            }
        });
    }

    private void initRate() {
        // Under RateThisApp's Config(installDays, launchTimes), the dialog becomes due 3 days
        // after install and after 5 launches.
        RateThisApp.Config config = new RateThisApp.Config(3, 5);
        config.setTitle(R.string.rate_title);
        config.setMessage(R.string.rate_message);
        config.setYesButtonText(R.string.rate_rate);
        config.setNoButtonText(R.string.rate_no);
        config.setCancelButtonText(R.string.rate_cancel);
        RateThisApp.init(config);

        //Monitor launch times and interval from installation
        RateThisApp.onStart(this);
        //show dialog if conditions are satisfied
        RateThisApp.showRateDialogIfNeeded(this, R.style.AlertDialog);
        // Yes opens store_url, No shows a thanks toast and stops further prompts, and Cancel does
        // nothing.
        RateThisApp.setCallback(new RateThisApp.Callback() {
            @Override
            public void onYesClicked() {
                final String url = getString(R.string.store_url);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            }

            @Override
            public void onNoClicked() {
                Toast.makeText(MainActivity.this, R.string.rate_thanks, Toast.LENGTH_SHORT).show();
                RateThisApp.stopRateDialog(MainActivity.this);
            }

            @Override
            public void onCancelClicked() {
            }
        });
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Tapjoy is notified of each start here and of each stop in onStop, the latter before the
        // superclass call.
        Tapjoy.onActivityStart(this);
    }

    @Override
    protected void onStop()
    {
        Tapjoy.onActivityStop(this);
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards activity results to the Facebook callback manager, so the LoginButton callback
        // in createView receives the login result.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
         // Back asks for confirmation. Yes opens the home screen, finishes this activity and ends
         // the process with System.exit(0). No only closes the dialog.
         new AlertDialog.Builder(this, R.style.AlertDialog)
        .setTitle(getString(R.string.exit))
        .setMessage(getString(R.string.sure_to_exit))
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                MainActivity.this.startActivity(intent);
                MainActivity.this.finish();
                System.exit(0);
            }
        })
        .setNegativeButton(getString(R.string.no), null).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The Facebook profile request runs only for a Facebook client with a stored login and a
        // live network.
        if (PreferenceHelper.isFBClient() && PreferenceHelper.isFBLogin() && GameUtil.haveNetworkConnection(this)) {
            getFbInfo();
        }
        doInit();
        // The flag is cleared before the retry, so each return from Wi-Fi settings retries once.
        if (initOnResume) {
            initOnResume = false;
            initParams();
        }
        //Playphone
        if(GameUtil.getShopType() == Configuration.ShopType.PLAYPHONE) {
            // PlayPhone's activity counter goes up here and down in onPause, keeping the pair
            // balanced.
            PSGN.incrementActivity(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //Playphone
        if(GameUtil.getShopType() == Configuration.ShopType.PLAYPHONE) {
            PSGN.decrementActivity(this);
        }
    }

    /**
     * Requests the current user's Graph node only as a connection check. The response body is
     * ignored, and an error only shows an alert whose button just closes it.
     */
    private void getFbInfo(){
        new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/" + AccessToken.getCurrentAccessToken().getUserId(),
                null,
                HttpMethod.GET,
                new GraphRequest.Callback() {
                    public void onCompleted(GraphResponse response) {
                        if (response.getError() != null) {
                            Dialog dialog = AlertUtility.getAlertDialog(MainActivity.this, R.string.attention, R.string.cannot_connect_to_fb, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialog.show();
                        }
                    }
                }
        ).executeAsync();
    }

    @Override
    protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
    }

    /**
     * Runs on every resume and clears badges through GameUtil.
     */
    private void doInit() {
        GameUtil.clearBadges(this);
    }

}
