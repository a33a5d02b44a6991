package jp.obtarel.shellappclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.ralnevan.android.activity.RalnevanDashboardActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Bank UI (B6) from the running shell app: the footer's bank button opens the dashboard on the
 * coin page of the stand-in server, and its back-to-game button returns to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class BankShellJobsTest {
    private ShellAppRun run;

    @After
    public void stop() {
        if (run != null) {
            run.stop();
        }
    }

    @Test
    public void theFootersBankButtonOpensTheCoinPageAndBackToGameCloses() {
        run = ShellAppRun.withStandIn();
        run.launch();
        assertTrue(ShellAppRun.pump(() -> run.splashAndDomainListDone() && ShellAppRun.checkLoaded()));
        run.login("1000001");

        ImageButton bank = null;
        for (ImageButton b : ShellAppRun.findAll(run.activity.getWindow().getDecorView(), ImageButton.class)) {
            if ("showBankUI".equals(b.getTag())) {
                bank = b;
            }
        }
        assertNotNull("the footer has a bank button", bank);
        bank.performClick();
        Intent[] started = new Intent[1];
        assertTrue(ShellAppRun.pump(() -> started[0] != null
                || (started[0] = shadowOf(run.activity).getNextStartedActivity()) != null));
        assertEquals(RalnevanDashboardActivity.class.getName(), started[0].getComponent().getClassName());

        RalnevanDashboardActivity dashboard =
                Robolectric.buildActivity(RalnevanDashboardActivity.class, started[0]).setup().get();
        WebView page = ShellAppRun.findAll(dashboard.getWindow().getDecorView(), WebView.class).get(0);
        String coinPage = shadowOf(page).getLastLoadedUrl();
        assertTrue(coinPage, coinPage.startsWith(run.server.getBaseUrl() + "/_coin_t?app_id="));

        int back = dashboard.getResources().getIdentifier("ralnevan_footer_back_to_game", "id", dashboard.getPackageName());
        dashboard.findViewById(back).performClick();
        assertTrue(dashboard.isFinishing());
    }
}
