package com.valrino.PixLib;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog with a title, a message and up to two buttons, built in code.
 * A button shows once it has been given a text. Clicking a button calls its
 * listener with BUTTON_POSITIVE or BUTTON_NEGATIVE, then dismisses the dialog.
 */
public class MessageDialog extends Dialog {

    private final TextView message;
    private final Button positive;
    private final Button negative;

    public MessageDialog(Context context) {
        super(context, android.R.style.Theme_DeviceDefault_Dialog);
        int pad = Math.round(16 * context.getResources().getDisplayMetrics().density);

        message = new TextView(context);
        message.setPadding(pad, pad, pad, pad);
        message.setVisibility(View.GONE);
        positive = new Button(context);
        positive.setVisibility(View.GONE);
        negative = new Button(context);
        negative.setVisibility(View.GONE);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.addView(negative);
        buttons.addView(positive);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(message);
        root.addView(buttons);
        setContentView(root);
    }

    /**
     * @param color background colour of the dialog window
     */
    public void setStyle(int color) {
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    public void setPositiveButton(CharSequence text, OnClickListener listener) {
        setButton(positive, text, listener, BUTTON_POSITIVE);
    }

    /**
     * @param listener may be null: the button then only dismisses the dialog
     */
    public void setNegativeButton(CharSequence text, OnClickListener listener) {
        setButton(negative, text, listener, BUTTON_NEGATIVE);
    }

    /**
     * @param text may be null for no message
     */
    public void setMessage(CharSequence text) {
        message.setText(text);
        message.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    /**
     * @param px the width the dialog may take at most
     */
    public void setMaxWidth(int px) {
        getWindow().setLayout(px, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Shows or hides the buttons; a button without text stays hidden.
     */
    public void setButtonsVisible(boolean pos, boolean neg) {
        showButton(positive, pos);
        showButton(negative, neg);
    }

    public Button getPositiveButton() {
        return positive;
    }

    private void setButton(Button button, CharSequence text, final OnClickListener listener, final int which) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this, which);
            }
            dismiss();
        });
    }

    private static void showButton(Button button, boolean show) {
        button.setVisibility(show && button.getText().length() > 0 ? View.VISIBLE : View.GONE);
    }
}
