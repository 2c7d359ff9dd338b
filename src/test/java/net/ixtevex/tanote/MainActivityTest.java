package net.ixtevex.tanote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void startsTheBridgeAndHoldsTheSplashUntilTheWebAppIsReady() throws Exception {
        File vault = new File(storage.getRoot(), "Vault");
        // The splash's 5 s cap is wall-clock time: a first launch loads the classes, so that the
        // launch under test stays well inside the cap.
        Start.launch(vault);
        MainActivity activity = Start.launch(vault);

        assertNotNull(activity.getBridge().getPlugin("SafVault"));
        assertNotNull(activity.getBridge().getPlugin("Updater"));
        assertTrue(Start.splashHeld(activity));
        assertTrue(Start.splashHeld(activity));

        assertNotNull(Start.call(activity, "{\"pluginId\":\"SafVault\",\"methodName\":\"appReady\",\"options\":{}}"));
        assertFalse(Start.splashHeld(activity));
    }
}
