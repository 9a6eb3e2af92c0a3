/*
 * Builds and shows one help, warning or promotion dialog at a time, keeping the current dialog,
 * its type and two flags that later queries read. showDialog always dismisses any previous dialog
 * first. For an enabled type it then fills in the title, message and buttons, hands the caller's
 * listener to most buttons, and sets cancel behaviour and width before showing the dialog. The
 * dialog style sits in a static field shared by every instance, so init must run before the first
 * dialog for the settings style to apply.
 */
package com.valrino.PathPixLib;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;

import com.valrino.PixLib.MessageDialog;

import java.util.EnumSet;

public class HelpDialogManager {
    private com.valrino.PixLib.MessageDialog dialog = null;
    private DialogType type = null;
    /**
     * Zero means not yet loaded. init copies the settings style only while the field is still
     * zero, so a stored style of 0 is reloaded on each call.
     */
    private static int dialogStyle = 0;

    private boolean fullHelp;
    private boolean cancellable;


    public static void init(GameCallbacks game) {
        if (dialogStyle == 0) {
            dialogStyle = game.getSettings().style;
            game.save();
        }
    }

    private void setFullHelp(boolean helpMode) {
        fullHelp = helpMode;
    }

    private void setCancellable(boolean b) {
        cancellable = b;
    }

    /**
     * Full-help dialogs are the ones that cannot be cancelled by back or an outside touch; the
     * others can.
     */
    private void setHelpMode(boolean helpMode) {
        setFullHelp(helpMode);
        setCancellable(!helpMode);
    }

    DialogType getType() {
        return type;
    }


    void showDialog(BaseGameActivity context, DialogType what, DialogInterface.OnClickListener listener) {
        showDialog(context, what, null, listener);
    }

    void showDialog(final BaseGameActivity context, final DialogType what, String message, final DialogInterface.OnClickListener listener) {
        boolean button2OK;
        String title;
        if (isShowing()) {
        }
        // Dismissing first means the manager never holds two dialogs, and type is reset to null if
        // the new type is not enabled.
        dismissDialog();

        // Only types in actionTypes get a dialog: RESTART, HOWTOPLAY, HOWTOSCROLL, HOWTOFLASH,
        // USEBRIGHTRINGS and WOW. For any other type the call ends after the dismissal.
        if (what.isEnabled()) {
            title = "???";
            message = "???";
            this.dialog = new MessageDialog(context);

            this.type = what;
            this.dialog.setStyle(dialogStyle);
            // Cleared only for BUYNAG, which narrows the width factor from 0.85 to 0.75 of the
            // display width.
            button2OK = true;
            switch (this.type) {
                case WHITESPACE:
                    //  WHITESPACE
                    title = "White Space Puzzles";
                    message = "These puzzles are a bit different!" +
                            " Some squares in the grid will stay white. They will NOT have paths running through them, even when you are done.\n\n" +
                            "Your job is the same as before: connect all the colored numbers; the numbers tell you how long the paths must be. There is only one way to do it!";
                    this.dialog.setNegativeButton("OK", listener);
                    setHelpMode(true);
                    break;
                case HOWTOPLAY:
                    //  HOWTOPLAY
                    title = "Draw paths between pairs of matching colored numbers.";
                    message = "The length of each path must equal the numbers you are connecting.  There is only one way to complete all the paths.  Every cell will have a path through it when you are done.\n" +
                            "NEED TO ERASE?\nDouble tap on a path or partial path, or draw backwards from one end.";
                    this.dialog.setPositiveButton("Help", listener);
                    this.dialog.setNegativeButton("OK", listener);
                    setHelpMode(true);
                    break;
                case HOWTOFLASH:
                    //  HOWTOFLASH
                    title = "Need help finding empty cells?";
                    message = "The flashlight appears when there are only a few cells to go. Touch the rising sun button (in the middle of the bottom toolbar). All empty cells will blink pink and green. Touch a blinking cell to go directly to that point in the puzzle.";
                    this.dialog.setNegativeButton("OK", listener);
                    setHelpMode(true);
                    break;
                case HOWTOSCROLL:
                    //  HOWTOSCROLL
                    title = "Need to scroll?";
                    message = "Use one finger. Touch any cell WITHOUT A NUMBER and drag.\n\nOr, try using the +/- button. Touch it to zoom out to see the entire puzzle. Then touch the puzzle where you want to play next.";
                    this.dialog.setPositiveButton("Help", listener);
                    this.dialog.setNegativeButton("OK", listener);
                    setHelpMode(true);
                    break;
                case USEBRIGHTRINGS:
                    //  USEBRIGHTRINGS
                    title = "Those colors don't match.";
                    message = "You can add bright colored rings to make it easier to tell the difference between close colors.\n\nGo to Settings (gear wheel icon) and select 'bright'.";
                    this.dialog.setNegativeButton("OK", listener);
                    setHelpMode(true);
                    break;
                case WOW:
                    //  WOW
                    title = "WOW!!!!!!";
                    message = "Congratulations!\nYou have solved ALL of the puzzles.\n\nFind more PathPix puzzles\nand more picture logic games from Brightfold Studio.";
                    this.dialog.setPositiveButton("Find more!", listener);
                    this.dialog.setNegativeButton("CANCEL", listener);
                    setHelpMode(false);
                    break;
                case RESTART:
                    //  RESTART
                    message = "WARNING!!!!!\nThis puzzle will be restarted from the beginning.\n\nYour progress will be lost.";
                    title = "RESET PUZZLE";
                    // Cancel gets no listener, so the caller's listener hears only the RESTART
                    // button.
                    this.dialog.setNegativeButton("Cancel", null);
                    this.dialog.setPositiveButton("RESTART", listener);
                    setHelpMode(false);
                    break;
                case BUYNAG:
                    //  BUYNAG
                    title = "Get LOTS more puzzles!";
                    message = null;
                    this.dialog.setPositiveButton("Buy PathPix", listener);
                    this.dialog.setNegativeButton("Later", listener);
                    setHelpMode(false);
                    button2OK = false;
                    break;
            }
            this.dialog.setMessage(message);
            this.dialog.setTitle(title);
            // Reads the cancellable flag just set by setHelpMode in the chosen case; it is true
            // only for WOW, RESTART and BUYNAG.
            this.dialog.setCancelable(isCancellableNow());
            this.dialog.setCanceledOnTouchOutside(isCancellableNow());
            // The width is the smaller of a share of the display width and dpToPx(400), since
            // DENSITY_DEFAULT is 160. Example: a display 1080 pixels wide gives 1080 * 0.85 = 918
            // when the dp limit is larger.
            this.dialog.setMaxWidth(Math.round(Math.min(context.display.getWidth() * (button2OK ? 0.85f : 0.75f), context.display.dpToPx(2.5f * DisplayMetrics.DENSITY_DEFAULT))));
            this.dialog.setButtonsVisible(true, true);
            this.dialog.show();
            // Only the RESTART confirm button is restyled, in bold red, and this happens after
            // show().
            switch (this.type) {
                case RESTART:
                    this.dialog.getPositiveButton().setTextColor(Color.RED);
                    this.dialog.getPositiveButton().setTypeface(Typeface.DEFAULT_BOLD);
                    break;
            }
        }
    }


    boolean isShowing() {
        return this.dialog != null && this.dialog.isShowing();
    }

    boolean isFullHelpShowing() {
        // True whenever a dialog is held whose case called setHelpMode(true), whether or not it is
        // still on screen.
        return this.dialog != null && this.fullHelp;
    }

    void dismissDialog() {
        if (this.dialog != null && this.dialog.isShowing()) {
            this.dialog.dismiss();
        }
        // Cleared even when the dialog was already hidden, so isFullHelpShowing and
        // isCancellableNow report false afterwards.
        this.dialog = null;
        this.type = null;
    }

    boolean isCancellableNow() {
        return this.dialog != null && this.cancellable;
    }

    public enum DialogType {
        RESTART, HOWTOPLAY, HOWTOSCROLL, HOWTOFLASH, USEBRIGHTRINGS, WOW, BUYNAG, WHITESPACE;
        /**
         * infoTypes feeds isInfo. actionTypes decides which types showDialog will build, and it
         * leaves out BUYNAG and WHITESPACE.
         */
        static final EnumSet<DialogType> infoTypes = EnumSet.of(HOWTOPLAY, HOWTOSCROLL, HOWTOFLASH, USEBRIGHTRINGS, WHITESPACE);
        private static final EnumSet<DialogType> actionTypes = EnumSet.of(RESTART, HOWTOPLAY, HOWTOSCROLL, HOWTOFLASH, USEBRIGHTRINGS, WOW);

        public boolean isInfo() {
            return infoTypes.contains(this);
        }

        public boolean isEnabled() {
            return actionTypes.contains(this);
        }
    }
}
