/*
 * Builds and shows a confirmation dialog from one inflated layout, sized to a fraction of the
 * screen read at construction. The five-argument show gives a title and two buttons. The
 * four-argument show hides the right-hand part, keeps one button and accepts an optional cancel
 * listener. Each button handler dismisses the dialog before running the caller's listener, and
 * with no listener a press only dismisses. Showing is skipped unless the context is in the list
 * returned by ActivityUtils.getActivities().
 */
package Newpo.ch.dialog;

import Newpo.VideoPlayer.R;
import Newpo.ch.utils.ActivityUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dialog工具
 *
 */
public class MDialog {
    /**
     * One Dialog per MDialog is reused by both show methods, and each call replaces its content
     * view.
     */
    private Dialog dialog;
    private LayoutInflater inflater;

    /**
     * Display size in pixels, taken once at construction, so a later change of display size does
     * not alter the dialog size.
     */
    private int sw;
    private int sh;

    Context context;

    public MDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context, R.style.fullheight);
        inflater = LayoutInflater.from(context);
        // The cast requires an Activity context, and any other Context throws ClassCastException
        // here.
        sw = ((Activity) context).getWindow().getWindowManager()
                .getDefaultDisplay().getWidth();
        sh = ((Activity) context).getWindow().getWindowManager()
                .getDefaultDisplay().getHeight();
    }

    public void show(int messageID,
                     final int positiveMsgID,
                     final int negtiveMsgID,
                     final View.OnClickListener positiveOnClickListener,
                     final View.OnClickListener negtiveOnClickListener) {

        View view = inflater.inflate(R.layout.dialog, null);
        TextView tv_dialog_title = (TextView) view.findViewById(R.id.tv_dialog_title);
        TextView tv_dialog_sure = (TextView) view.findViewById(R.id.tv_dialog_sure);
        TextView tv_dialog_cancel = (TextView) view.findViewById(R.id.tv_dialog_cancel);
        // Key navigation: down from the title goes to the confirm button, right from it goes to
        // cancel, and left from confirm stays on confirm.
        tv_dialog_title.setNextFocusDownId(R.id.tv_dialog_sure);
        tv_dialog_sure.setFocusable(true);
        tv_dialog_sure.requestFocus();
        tv_dialog_sure.setNextFocusRightId(R.id.tv_dialog_cancel);
        tv_dialog_cancel.setFocusable(true);
        tv_dialog_sure.setNextFocusLeftId(R.id.tv_dialog_sure);

        tv_dialog_title.setText(messageID);
        tv_dialog_sure.setText(positiveMsgID);
        tv_dialog_cancel.setText(negtiveMsgID);

        tv_dialog_sure.setOnClickListener(positiveOnClickListener);
        // Wrapping the listener dismisses the dialog before the caller's code runs.
        if (positiveOnClickListener != null) {
            tv_dialog_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    positiveOnClickListener.onClick(v);
                }
            });
        } else {
            tv_dialog_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        if (negtiveOnClickListener != null) {
            tv_dialog_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    negtiveOnClickListener.onClick(v);
                }
            });
        } else {
            tv_dialog_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        dialog.setContentView(view);

        // When the context is not among the listed activities, show is skipped but the size below
        // is still applied.
        if (ActivityUtils.getActivities().contains(this.context)) {
            dialog.show();
        }

        // Focus is requested again here because the earlier request ran before the view was placed
        // in the dialog.
        tv_dialog_sure.requestFocus();
        Window w = dialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        // Half the screen width and a third of its height are set after show, so a 1920 by 1080
        // display gives 960 by 360 pixels.
        lp.width  = sw / 2;
        lp.height = sh / 3;
        w.setAttributes(lp);

    }

    /**
     * Single-button variant: the right-hand layout holding cancel is hidden, and cancelling the
     * dialog goes to onCancelListener when one is given.
     */
    public void show(int messageID,
                     int positiveMsgID,
                     final View.OnClickListener positiveOnClickListener,
                     DialogInterface.OnCancelListener onCancelListener) {

        View view = inflater.inflate(R.layout.dialog, null);
        TextView tv_dialog_title = (TextView) view.findViewById(R.id.tv_dialog_title);
        TextView tv_dialog_sure = (TextView) view.findViewById(R.id.tv_dialog_sure);
        LinearLayout layout_dialog_right = (LinearLayout) view.findViewById(R.id.layout_dialog_right);
        layout_dialog_right.setVisibility(View.GONE);
        tv_dialog_title.setNextFocusDownId(R.id.tv_dialog_sure);
        tv_dialog_sure.setFocusable(true);
        tv_dialog_sure.requestFocus();
        tv_dialog_sure.setNextFocusLeftId(R.id.tv_dialog_sure);

        tv_dialog_title.setText(messageID);
        tv_dialog_sure.setText(positiveMsgID);

        tv_dialog_sure.setOnClickListener(positiveOnClickListener);
        if (positiveOnClickListener != null) {
            tv_dialog_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    positiveOnClickListener.onClick(v);
                }
            });
        } else {
            tv_dialog_sure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.setContentView(view);

        if (onCancelListener != null) {
            dialog.setOnCancelListener(onCancelListener);
        }
        // Unlike the other overload, an exception from show is caught and printed, so the size is
        // still applied afterwards.
        try {
            if (ActivityUtils.getActivities().contains(this.context)) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Window w = dialog.getWindow();
        WindowManager.LayoutParams lp = w.getAttributes();
        lp.width  = sw / 2;
        lp.height = sh / 3;
        w.setAttributes(lp);
    }
}
