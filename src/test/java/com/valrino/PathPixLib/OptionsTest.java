/*
 * Drives the Options screen under Robolectric: it is opened from TOC or Play, the volume is
 * changed with buttons and with taps on the SeekBar, a ring style is picked, and the test checks
 * what reaches SoundPlayer, UserDataStore and Cell. Played sounds are read from the shadowed
 * SoundPool through the SoundTest helpers. Text sizes are compared between the default screen and
 * a w640dp one. Intents that the app sends are captured with shadowOf and then handed to
 * buildActivity by hand.
 */
package com.valrino.PathPixLib;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valrino.PathPixLove.Options;
import com.valrino.PathPixLove.Play;
import com.valrino.PathPixLove.R;
import com.valrino.PathPixLove.TOC;
import com.valrino.PixLib.SoundPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import static com.valrino.PathPixLib.SoundTest.played;
import static com.valrino.PathPixLib.SoundTest.pool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OptionsTest
{
    @Test
    public void optionsButtonOpensOptionsWhichSetsAndStoresVolumeAndRingStyle() throws Exception
    {
        TOC toc = Robolectric.buildActivity(TOC.class).setup().get();
        // This is set after TOC is up but before Options opens, so Options reads 7 and shows it as
        // progress 70: the bar runs at ten times the 0..10 volume.
        UserDataStore.setVolumeFactor(7);
        toc.findViewById(R.id.optionsButton).performClick();
        Intent open = shadowOf(toc).getNextStartedActivity();
        assertEquals(Options.class.getName(), open.getComponent().getClassName());
        ActivityController<Options> controller = Robolectric.buildActivity(Options.class, open).setup();
        Options options = controller.get();
        SeekBar bar = options.findViewById(R.id.volBar);
        assertEquals(70, bar.getProgress());
        // No ring style has been stored yet, so muted is the one checked.
        assertEquals(R.id.mutedButton, ((RadioGroup) options.findViewById(R.id.ringTypeControl)).getCheckedRadioButtonId());
        assertEquals(16f, ((TextView) options.findViewById(R.id.ringlabel)).getTextSize(), 0f); // small layout at 320dp

        // Earlier plays are cleared, so index 0 below is the sound played by the up button.
        shadowOf(pool()).clearPlayed();
        options.findViewById(R.id.upButton).performClick();
        assertEquals(80, bar.getProgress());
        // The up button moves the volume from 7 to 8, and the sample plays at 8 / 10 = 0.8, the
        // same division as SoundPlayer.play.
        assertEquals(0.8f, played(R.raw.completedpath).get(0).leftVolume, 1e-6f);
        options.findViewById(R.id.brightButton).performClick();
        options.findViewById(R.id.moreGamesButton).performClick();
        // The publisher's page is opened through the market: search form that StoreInfo.create
        // builds.
        assertEquals("market://search?q=pub:Valrino", shadowOf(options).getNextStartedActivity().getDataString());
        options.findViewById(R.id.okButton).performClick();
        assertTrue(options.isFinishing());
        // The stored values are checked only after pause, so the test does not depend on whether
        // OK writes them or the pause does.
        controller.pause();
        assertEquals(8, UserDataStore.getVolumeFactor());
        assertEquals(UserDataStore.RingType.BRIGHT, UserDataStore.getRingtone());
    }

    @Test
    public void volumeStaysWithinZeroToTenAndEachChangePlaysTheSample() throws Exception
    {
        Options options = Robolectric.buildActivity(Options.class).setup().get();
        SeekBar bar = options.findViewById(R.id.volBar);
        shadowOf(pool()).clearPlayed();
        slide(bar, 100);
        // A tap at the right end of the bar gives the top volume of 10.
        assertEquals(10, SoundPlayer.getInstance().getVolume());
        options.findViewById(R.id.upButton).performClick();
        // Up at the top stays at progress 100 and volume 10.
        assertEquals(100, bar.getProgress());
        assertEquals(10, SoundPlayer.getInstance().getVolume());
        options.findViewById(R.id.downButton).performClick();
        assertEquals(9, SoundPlayer.getInstance().getVolume());
        slide(bar, 0);
        assertEquals(0, SoundPlayer.getInstance().getVolume());
        slide(bar, 0); // unchanged: no sound
        options.findViewById(R.id.downButton).performClick();
        assertEquals(0, bar.getProgress());
        assertEquals(0, SoundPlayer.getInstance().getVolume());
        // Six actions follow the clear and only the repeated slide to 0 changes nothing: slide to
        // 100, up, down, slide to 0 and down give five plays, so the buttons play even at a limit.
        assertEquals(5, played(R.raw.completedpath).size());
        options.findViewById(R.id.backButton).performClick();
        assertTrue(options.isFinishing());
    }

    @Test
    @Config(qualifiers = "w640dp")
    public void wideScreensGetTheLargeLayout()
    {
        Options options = Robolectric.buildActivity(Options.class).setup().get();
        // At w640dp the label is 20 px, against 16 px on the default 320dp screen in the first
        // test.
        assertEquals(20f, ((TextView) options.findViewById(R.id.ringlabel)).getTextSize(), 0f);
    }

    @Test
    public void aRingStyleChangedInOptionsReachesTheBoardWhenPlayResumes()
    {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), Play.class).putExtra("puzznum", 1);
        ActivityController<Play> play = Robolectric.buildActivity(Play.class, start).setup();
        View root = play.get().getWindow().getDecorView();
        // The window is drawn once into a bitmap and the main looper is idled before the first
        // check on the board.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
        // A fresh install starts with the MUTED ring style.
        assertEquals(UserDataStore.RingType.MUTED, Cell.getFadeMode());

        play.get().findViewById(R.id.optionsButton).performClick();
        Intent open = shadowOf(play.get()).getNextStartedActivity();
        // The calls follow a real hand-off: Play pauses, Options starts, Play stops, and after
        // Options pauses Play restarts and resumes, which is when Cell must have picked up FADED.
        play.pause();
        ActivityController<Options> options = Robolectric.buildActivity(Options.class, open).setup();
        play.stop();
        options.get().findViewById(R.id.fadedButton).performClick();
        options.get().findViewById(R.id.okButton).performClick();
        options.pause();
        play.restart().resume();
        assertEquals(UserDataStore.RingType.FADED, Cell.getFadeMode());
    }

    private static void slide(SeekBar bar, int progress)
    {
        // x grows in step with progress across the bar: progress 100 gives x = width, the right
        // edge, and 0 gives the left edge.
        float x = bar.getWidth() * progress / 100f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point and time act as a tap, so the SeekBar jumps to that
        // x.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 1, 0));
    }
}
