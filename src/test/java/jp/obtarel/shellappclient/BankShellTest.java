/*
 * Checks that, once the shell app has launched and user 1000001 has logged in, clicking the
 * footer's image button tagged showBankUI starts RalnevanDashboardActivity. The dashboard's web
 * view must have loaded the server's /_coin_t page with an app_id query.
 */
package jp.obtarel.shellappclient;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;

import com.ralnevan.android.activity.RalnevanDashboardActivity;
import com.ralnevan.android.stub.StandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The bank UI from the running shell app: the footer's bank button opens the dashboard on the
 * coin page of the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BankShellTest {
    private ShellAppRun run;

    @After
    public void stop() {
        // run stays null when ShellAppRun.started throws, and that method stops its own server
        // first.
        if (run != null) {
            run.stop();
        }
    }

    @Test
    public void theFootersBankButtonOpensTheCoinPage() {
        run = ShellAppRun.started();
        run.login("1000001");

        ImageButton bank = null;
        // Scans every ImageButton in the window; if several carry the tag, the last one found is
        // kept.
        for (ImageButton b : StandIn.findAll(run.activity.getWindow().getDecorView(), ImageButton.class)) {
            if ("showBankUI".equals(b.getTag())) {
                bank = b;
            }
        }
        assertNotNull("the footer has a bank button", bank);
        bank.performClick();
        // openStarted pumps the looper until the app starts this activity, then builds it, and
        // throws if it never starts.
        RalnevanDashboardActivity dashboard = StandIn.openStarted(RalnevanDashboardActivity.class);
        String coinPage = shadowOf(StandIn.webViewIn(dashboard.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(coinPage, coinPage.startsWith(run.server.getBaseUrl() + "/_coin_t?app_id="));
    }
}
