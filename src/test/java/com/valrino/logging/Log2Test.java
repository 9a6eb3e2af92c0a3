/*
 * Robolectric test checking that Log2.error reaches logcat under the PPLog tag with error
 * priority.
 */
package com.valrino.logging;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Log2Test
{
    @Test
    public void errorsReachLogcatWithErrorPriority()
    {
        Log2.error("cannot open the save");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PPLog");
        // Only the newest entry is checked, since earlier messages may share the tag.
        ShadowLog.LogItem last = logs.get(logs.size() - 1);
        assertTrue(last.msg.contains("cannot open the save"));
        assertEquals(Log.ERROR, last.type);
    }
}
