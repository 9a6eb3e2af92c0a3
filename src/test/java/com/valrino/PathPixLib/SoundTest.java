/*
 * Tests sound playback through the SoundPlayer singleton, whose private SoundPool is read by
 * reflection in pool(). The first test starts the TOC menu to load the sounds. It then checks that
 * opening Options keeps that same pool, and that each SoundEffect plays its own raw resource at
 * the stored volume. The second test walks back from Help through Options to TOC. Only the
 * activity at the task root releases the pool.
 */
package com.valrino.PathPixLib;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;

import com.valrino.PathPixLove.Options;
import com.valrino.PathPixLove.R;
import com.valrino.PathPixLove.TOC;
import com.valrino.PixLib.SoundPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSoundPool;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SoundTest
{
    @Test
    public void eachEffectPlaysItsOwnRawSoundAtTheStoredVolumeFromOneLoad() throws Exception
    {
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        // Starting TOC loads the sounds, and this instance is kept so that later calls can be
        // compared against it by identity.
        SoundPool loaded = pool();
        UserDataStore.setVolumeFactor(6);
        Robolectric.buildActivity(Options.class).setup();
        // Options must reuse the loaded pool rather than build a new one.
        assertSame(loaded, pool());

        // Indexed by SoundEffect ordinal, so the order here must match the declaration order of
        // the enum.
        int[] raw = {R.raw.completedpath, R.raw.erasedpath, R.raw.gong, R.raw.gameloaded, R.raw.win_tinkle, R.raw.win_zoom};
        // Drops any playbacks recorded during setup, so each effect below has exactly one
        // playback.
        shadowOf(loaded).clearPlayed();
        for (BaseGameActivity.SoundEffect effect : BaseGameActivity.SoundEffect.values())
        {
            SoundPlayer.getInstance().play(toc, effect);
            assertEquals(1, played(raw[effect.ordinal()]).size());
            // The stored volume factor of 6 is expected to reach the pool as a left volume of 0.6.
            assertEquals(0.6f, played(raw[effect.ordinal()]).get(0).leftVolume, 1e-6f);
        }
    }

    @Test
    public void onlyTheMenuAtTheTaskRootReleasesTheSoundsWhenTheAppReturnsToIt() throws Exception
    {
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        toc.findViewById(R.id.optionsButton).performClick();
        Intent openOptions = shadowOf(toc).getNextStartedActivity();
        Options options = Robolectric.buildActivity(Options.class, openOptions).setup().get();
        options.findViewById(R.id.helpButton).performClick();
        Intent openHelp = shadowOf(options).getNextStartedActivity();

        // Options is marked as not the task root. Receiving RESULT_FIRST_USER from Help makes it
        // finish, pass the same code on, and leave the pool loaded.
        shadowOf(options).setIsTaskRoot(false);
        shadowOf(options).receiveResult(openHelp, Activity.RESULT_FIRST_USER, null);
        assertTrue(options.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(options).getResultCode());
        assertNotNull(pool());

        // TOC, which is the task root by default, finishes on the same code and releases the pool.
        shadowOf(toc).receiveResult(openOptions, Activity.RESULT_FIRST_USER, null);
        assertTrue(toc.isFinishing());
        assertNull(pool());
    }

    static SoundPool pool() throws Exception
    {
        // Reads the private field named "pool", so renaming that field in SoundPlayer breaks these
        // tests.
        Field pool = SoundPlayer.class.getDeclaredField("pool");
        pool.setAccessible(true);
        return (SoundPool) pool.get(SoundPlayer.getInstance());
    }

    static List<ShadowSoundPool.Playback> played(int rawId) throws Exception
    {
        return shadowOf(pool()).getResourcePlaybacks(rawId);
    }
}
