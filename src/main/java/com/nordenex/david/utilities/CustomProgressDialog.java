/*
 * Shows an alert dialog whose content is replaced by a layout holding a looping spinner animation
 * and a message label, on a transparent window background. The animation is created in show() and
 * stopped in dismiss(), so dismiss() relies on show() having run first.
 */
package com.nordenex.david.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenex.david.agriexplorer.R;

public class CustomProgressDialog extends AlertDialog {

    private String message = null;

    private AnimationDrawable progressAnimation;

    protected CustomProgressDialog(Context context) {
        super(context);
    }

    public CustomProgressDialog(Context context, String message) {
        super(context);
        this.message = message;
    }

    @Override
    public void show() {
        super.show();

        setCancelable(true);
        setContentView(R.layout.dialog);
        this.getWindow().setBackgroundDrawableResource(R.color.all_transparente);
        ImageView mImageView = this.findViewById(R.id.progressSpinner);
        TextView l_progress = this.findViewById(R.id.lbl_progress);
        // With the protected constructor, message stays null and the label shows no text.
        l_progress.setText(message);
        mImageView.setBackgroundResource(R.drawable.progress_animation);
        // The drawable is read back from the view after being set as its background, so the
        // animation that gets started is the one actually displayed.
        progressAnimation = (AnimationDrawable) mImageView.getBackground();
        progressAnimation.start();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        progressAnimation.stop();
    }

}
