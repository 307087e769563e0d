/*
 * Checks that TencentGdtHelper configures GDTAction from the plugin config at application start
 * and logs a start action each time the launcher activity resumes. It also checks that a config
 * lacking the secret key leaves GDTAction unset. GDTAction exposes its settings and logged actions
 * as static fields, which these tests read and reset.
 */
package com.dorrevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorrevik.example.ExampleActivity;
import com.qq.gdt.action.GDTAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** The game's Application starts GDT from ngml_config.json. */
@RunWith(RobolectricTestRunner.class)
public class TencentGdtHelperTest {

    @Test
    public void initsFromConfigAndLogsStartOnEachLauncherResume() {
        // ExampleApplication.onCreate has called TencentGdtHelper.onAppCreate
        assertEquals("1100000001", GDTAction.sActionSetId);
        assertEquals("test-app-secret-key", GDTAction.sSecretKey);
        assertEquals("test", GDTAction.sChannel);
        // Clears actions logged earlier, so only this test's launches are counted.
        GDTAction.sActions.clear();

        ActivityController<ExampleActivity> launcher = Robolectric.buildActivity(ExampleActivity.class).setup();
        // A second, non-launcher activity adds no action.
        Robolectric.buildActivity(WXEntryActivityImpl.class).setup();
        assertEquals(Collections.singletonList("START_APP"), GDTAction.sActions);
        // Resuming the launcher again logs a second start.
        launcher.pause().resume();
        assertEquals(2, GDTAction.sActions.size());
    }

    @Test
    public void configWithoutSecretKeyInitsNothing() throws Exception {
        PluginConfigHelper.PluginConfig config = new PluginConfigHelper.PluginConfig();
        config.setName("TencentGdtEventLoggerImpl");
        Map<String, String> params = new HashMap<>();
        params.put("user_action_set_id", "1100000001");
        config.setParams(params);
        // sConfigs is private and static. Replacing it by reflection feeds onAppCreate a config
        // with an action set id but no secret key.
        Field configs = PluginConfigHelper.class.getDeclaredField("sConfigs");
        configs.setAccessible(true);
        configs.set(null, Collections.singletonList(config));
        // Cleared first, so a non-null value could only come from this call.
        GDTAction.sActionSetId = null;
        try {
            TencentGdtHelper.onAppCreate(RuntimeEnvironment.getApplication());
            assertNull(GDTAction.sActionSetId);
        } finally {
            // Reset to null whatever the outcome, so later tests are not left with this config.
            configs.set(null, null);
        }
    }
}
