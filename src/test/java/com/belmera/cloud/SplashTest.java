package com.belmera.cloud;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.belmera.cloud.stubs.BackendStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    private final Context context = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        TestEnv.setUp();
    }

    @Test
    public void appStyleCallReachesTheBackendWithStoredCredentials() throws Exception {
        TestEnv.signIn(context, "normal");
        HttpURLConnection c = (HttpURLConnection) new URL("https://portal.example/wp-json/app/v1/get-game-config").openConnection();
        c.setRequestProperty("X-User-ID", String.valueOf(TestEnv.securePrefs(context).getInt("user_id", -1)));
        c.setRequestProperty("X-Auth-Token", TestEnv.securePrefs(context).getString("auth_token", null));
        assertEquals(200, c.getResponseCode());
        JSONObject body = new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        assertEquals(BackendStandIn.data().getJSONObject("game_config").getInt("cost_per_minute"),
                body.getJSONObject("data").getInt("cost_per_minute"));
        c = (HttpURLConnection) new URL("https://cloud-service.example/wp-json/amncloud/v1/dashboard").openConnection();
        c.setRequestProperty("X-User-ID", "101");
        c.setRequestProperty("X-Auth-Token", "wrong");
        assertEquals(401, c.getResponseCode());
    }
}
