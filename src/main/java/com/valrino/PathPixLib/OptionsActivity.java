/*
 * Options screen that binds close, help and optional start buttons, a ringtone selector and a
 * volume control. Volume is held by the sound player as a level from 0 to 10 while the seek bar
 * runs from 0 to its max; the step buttons, the seek bar listener and onPause keep the two in step
 * and save the level and tone to the user data store.
 */
package com.valrino.PathPixLib;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

public abstract class OptionsActivity extends BaseGameActivity {

    public static class OptionsViews {
        public Button okButton;
        public Button startButton;
        public ImageButton backButton;
        public ImageButton helpButton;

        public RadioGroup toneGroup;
        public ImageButton plusButton;
        public ImageButton minusButton;
        public SeekBar volumeBar;

        public int mutedButtonId;
        public int brightButtonId;
        public int fadedButtonId;
    }

    protected abstract OptionsViews createViews();

    private OptionsViews views;
    private ToneSelector toneSelector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        views = createViews();
        views.okButton.setOnClickListener(onCloseClick);
        views.backButton.setOnClickListener(onCloseClick);
        views.helpButton.setOnClickListener(onHelpClick);

        // set listeners
        if (views.startButton != null)
            views.startButton.setOnClickListener(onStartClick);

        toneSelector = new ToneSelector(views, UserDataStore.getRingtone());
        toneSelector.setTone(UserDataStore.getRingtone());

        views.minusButton.setOnClickListener(onStepClick);
        views.plusButton.setOnClickListener(onStepClick);

        // Maps the level onto the bar, e.g. level 4 with a max of 100 gives progress 40; the
        // listener is attached afterwards, so this first setting does not reach it.
        views.volumeBar.setProgress(Math.round((float)
                com.valrino.PixLib.SoundPlayer.getInstance().getVolume() / 10.0f *
                views.volumeBar.getMax()));
        views.volumeBar.setOnSeekBarChangeListener(onVolumeChange);
    }

    final private View.OnClickListener onStartClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (interactive)
                getConfig().createDialogHelper(
                        OptionsActivity.this).browse(OptionsActivity.this);
        }
    };

    final private View.OnClickListener onStepClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (interactive) {
                com.valrino.PixLib.SoundPlayer sfx = com.valrino.PixLib.SoundPlayer.getInstance();

                boolean isPlusButton = (v.getId() == views.plusButton.getId());
                // Steps the level by one in progress units of ten, e.g. level 4 gives 50 with plus
                // and 30 with minus, then clamps to the range 0 to max.
                int tentative = sfx.getVolume() * 10 + (isPlusButton ? 10 : -10);

                int clip = views.volumeBar.getMax();
                int value = (tentative < 0) ? 0
                        : (tentative > clip) ? clip
                        : tentative;

                views.volumeBar.setProgress(value); // calls onProgressChanged() of the listener

                // The listener got fromUser false and played nothing, so the preview sound is
                // played here once per step.
                PPApplication pp = PPApplication.getInstance();
                sfx.play(pp.getApplicationContext(),
                        BaseGameActivity.SoundEffect.COMPLETEDPATH);
            }
        }

    };

    final private SeekBar.OnSeekBarChangeListener onVolumeChange =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // Changes made in code always apply; drags by the user apply only while the
                    // screen is interactive.
                    if (!fromUser || interactive) {
                        int max = seekBar.getMax();
                        if (progress > max)
                            seekBar.setProgress(max);
                        else if (progress < 0)
                            seekBar.setProgress(0);

                        // only update volume if changed
                        int volume = Math.round(progress * 10.0f / seekBar.getMax());
                        // Progress maps back to a level, e.g. 37 of 100 rounds to 4, so a drag
                        // within one step neither changes the volume nor replays the sound.
                        com.valrino.PixLib.SoundPlayer sfx = com.valrino.PixLib.SoundPlayer.getInstance();
                        if (volume != sfx.getVolume()) {
                            sfx.setVolume(volume);
                            if (fromUser) {
                                PPApplication pp = PPApplication.getInstance();
                                sfx.play(pp.getApplicationContext(),
                                        BaseGameActivity.SoundEffect.COMPLETEDPATH);
                            }
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            };

    /**
     * Saves on every pause, so leaving the screen by any route keeps the chosen volume and tone;
     * toneSelector is checked because onCreate may not have reached it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // persist current options
        UserDataStore.setVolumeFactor(com.valrino.PixLib.SoundPlayer.getInstance().getVolume());
        if (toneSelector != null)
            UserDataStore.setRingtone(toneSelector.getTone());
    }

}
