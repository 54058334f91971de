/*
 * Checks how the configuration lays the chosen type's values over the base values, and how the
 * channel ID is chosen. The channel comes from an install conversion, else a saved campaign, else
 * the default. A test may switch the type or set the conversion system property, so the @After
 * method puts HOME back and clears the property before the next test runs.
 */
package ru.lorvator.coreapp;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.lorvator.coreapp.ui.MainActivity;
import ru.lorvator.coreapp.util.Configuration;
import ru.lorvator.coreapp.util.GameUtil;
import ru.lorvator.coreapp.util.PreferenceHelper;

import static org.junit.Assert.assertEquals;

public class ConfigurationTest extends AppTest {

    /**
     * Runs after every test, so a switched type or a leftover conversion property does not leak
     * into later tests.
     */
    @After
    public void shippedConfiguration() {
        System.clearProperty("appsflyer.conversion");
        Configuration.init(Configuration.Type.HOME);
    }

    @Test
    public void theSelectedOverlayIsOnTopOfTheBaseValues() {
        // Tests start under HOME, whose overlay gives android-home for the client cookie;
        // game.domain is not overridden and reads localhost.
        assertEquals(Configuration.Type.HOME, Configuration.type);
        assertEquals("android-home", Configuration.getString("cookie.client.value"));
        assertEquals("localhost", Configuration.getString("game.domain"));

        Configuration.init(Configuration.Type.DEVELOPMENT);
        assertEquals("android-dev", Configuration.getString("cookie.client.value"));
        Configuration.init(Configuration.Type.PRODUCTION);
        assertEquals("android", Configuration.getString("cookie.client.value"));
        assertEquals(7, GameUtil.getGameID());
    }

    @Test
    public void theChannelComesFromTheAppsFlyerConversion() {
        // A conversion with af_sub1=555 and a saved campaign of 777 are both present; the
        // activity's setup reads the conversion, and 555 wins over the campaign and becomes the ch
        // parameter of the start URL.
        System.setProperty("appsflyer.conversion", "af_status=Non-organic&af_sub1=555");
        PreferenceHelper.savePrefer("utm_campaign", "777");
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(555, GameUtil.getChannelID());
        assertEquals("http://localhost:8765/start?ch=555", GameUtil.getGameStartUrl());
    }

    @Test
    public void withoutAConversionTheChannelIsTheCampaignElseTheShippedOne() {
        // With neither a conversion nor a campaign, the channel is the default 37378.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(37378, GameUtil.getChannelID());

        PreferenceHelper.savePrefer("utm_campaign", "777");
        assertEquals(777, GameUtil.getChannelID());
        // A saved campaign of -1 counts as none, so the channel falls back to 37378 again.
        PreferenceHelper.savePrefer("utm_campaign", "-1");
        assertEquals(37378, GameUtil.getChannelID());
    }
}
