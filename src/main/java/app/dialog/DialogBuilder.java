/*
 * Builds a two-button dialog. Builder collects choices into a Params object, and create() makes a
 * DialogBuilder and applies those choices to its views. The dialog's constructor looks up every
 * view once and sends both button clicks to its own onClick. onClick forwards the click to the
 * stored listener and then dismisses. Buttons without text are hidden, and the divider shows only
 * when both buttons stay visible. showProgress picks either the message text or the progress area,
 * whose bar and labels can then be updated through the setters.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalnevo.xshare.R;

import app.util.DimenUtils;

public class DialogBuilder extends Dialog implements View.OnClickListener {

    public final View progressLayout;
    public final View divider;
    public final TextView titleView;
    public final TextView cancelButton;
    public final TextView progressTitleView;
    public final TextView sureButton;
    public final TextView contentView;
    public final TextView progressNumberView;
    /**
     * Set by create() only when the negative button has text. It may still be null, and then a
     * cancel click only dismisses.
     */
    public OnClickListener negativeListener;
    public OnClickListener positiveListener;
    public final ProgressBar progressBar;

    public DialogBuilder(Context context) {
        super(context, R.style.CustomThemeAlertDialog);
        this.setContentView(R.layout.comm_dialog_double_button);
        this.sureButton = this.findViewById(R.id.btnSure);
        this.cancelButton = this.findViewById(R.id.btnCancel);
        this.titleView = this.findViewById(R.id.tv_title);
        this.contentView = this.findViewById(R.id.tv_content);
        this.divider = this.findViewById(R.id.dialog_button_divider);
        this.progressLayout = this.findViewById(R.id.ll_progress);
        this.progressBar = this.findViewById(R.id.progress);
        this.progressNumberView = this.findViewById(R.id.progress_number);
        this.progressTitleView = this.findViewById(R.id.progress_title);
        // Both buttons share this dialog as their click handler, so onClick tells them apart by
        // view identity.
        this.sureButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
    }

    /**
     * Has a visible effect only when the dialog was created with showProgress; otherwise create()
     * sets the progress layout to GONE.
     */
    public void setProgress(int progress) {
        this.progressBar.setProgress(progress);
    }

    public void setMax(int max) {
        this.progressBar.setMax(max);
    }

    public void setProgressNumber(String text) {
        this.progressNumberView.setText(text);
    }

    public void setProgressTitle(String text) {
        this.progressTitleView.setText(text);
    }

    @Override
    public void onClick(View v) {
        // The positive listener receives -1 and the negative listener -2 as its which code. The
        // dialog dismisses after either click, whether or not a listener is set.
        if (this.sureButton == v && this.positiveListener != null) {
            this.positiveListener.onClick(this, -1);
        } else if (this.cancelButton == v && this.negativeListener != null) {
            this.negativeListener.onClick(this, -2);
        }

        this.dismiss();
    }


    /**
     * All fields start at Java defaults, so cancelable is false and every text is null unless a
     * Builder setter fills it.
     */
    public static class Params {

        public boolean bottomGravity;
        public String negativeText;
        public OnClickListener negativeListener;
        public OnDismissListener dismissListener;
        public String positiveText;
        public OnClickListener positiveListener;
        public boolean showProgress;
        public String title;
        public String message;
        public OnCancelListener cancelListener;
        public boolean cancelable;
        public boolean canceledOnTouchOutside;


        public Params() {
        }
    }


    public static class Builder {
        public Params params;
        public Context context;

        public Builder(Context context) {
            this.context = context;
            this.params = new Params();
        }

        public Builder setGravityBottom(boolean bottomGravity) {
            this.params.bottomGravity = bottomGravity;
            return this;
        }


        public Builder setCancelable(boolean cancelable) {
            this.params.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean cancel) {
            this.params.canceledOnTouchOutside = cancel;
            return this;
        }

        /**
         * Resolves the string at once with the builder's context, so the id must be valid when
         * this is called.
         */
        public Builder setTitle(int titleId) {
            this.params.title = this.context.getString(titleId);
            return this;
        }


        public Builder setMessage(int messageId) {
            this.params.message = this.context.getString(messageId);
            return this;
        }


        public Builder setShowProgress(boolean flag) {
            this.params.showProgress = flag;
            return this;
        }


        /**
         * Shares the message field with the resource-id overload, so whichever is called last
         * wins.
         */
        public Builder setMessage(String message) {
            this.params.message = message;
            return this;
        }


        public Builder setOnDismissListener(OnDismissListener listener) {
            this.params.dismissListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
           this. params.negativeText = this.context.getString(textId);
           this. params.negativeListener = listener;
            return this;
        }


        public Builder setPositiveButton(int textId, OnClickListener listener) {
           this. params.positiveText = this.context.getString(textId);
           this. params.positiveListener = listener;
            return this;
        }


        /**
         * Each call makes a new dialog, so one Builder can create several independent dialogs from
         * its current params.
         */
        public DialogBuilder create() {
            final DialogBuilder dialog = new DialogBuilder(this.context);
            // Because cancelable defaults to false, the dialog cannot be cancelled unless
            // setCancelable(true) was called.
            dialog.setCancelable(this.params.cancelable);
            // Only turns touch-outside cancelling on; false leaves the dialog's own default in
            // place.
            if (this.params.canceledOnTouchOutside) {
                dialog.setCanceledOnTouchOutside(true);
            }
            dialog.setOnCancelListener(this.params.cancelListener);
            if (this.params.dismissListener != null) {
                dialog.setOnDismissListener(this.params.dismissListener);
            }
            // A button shows only if its text was set. A listener given with the text may still be
            // null, and then the button just dismisses.
            if (this.params.positiveText == null) {
                dialog.sureButton.setVisibility(View.GONE);
            } else {
                dialog.positiveListener = this.params.positiveListener;
                dialog.sureButton.setText(this.params.positiveText);
            }

            if (this.params.negativeText == null) {
                dialog.cancelButton.setVisibility(View.GONE);
            } else {
                dialog.negativeListener = this.params.negativeListener;
                dialog.cancelButton.setText(this.params.negativeText);
            }

            // Example: with only positive text set, cancel is GONE, so the divider is hidden too.
            if (!(dialog.cancelButton.getVisibility() == View.VISIBLE && dialog.sureButton.getVisibility() == View.VISIBLE)) {
                dialog.divider.setVisibility(View.GONE);
            }

            // The progress layout and the message view are mutually exclusive: exactly one of them
            // is hidden.
            if (this.params.showProgress) {
                dialog.contentView.setVisibility(View.GONE);
            } else {
                dialog.progressLayout.setVisibility(View.GONE);
            }


            dialog.titleView.setText(this.params.title);
            dialog.contentView.setText(this.params.message);
            // Moves the window to the bottom edge and offsets it by 100 dp along y; DimenUtils
            // converts that to pixels.
            if (this.params.bottomGravity) {
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().getAttributes().y = DimenUtils.dpToPx(100.0F);
            }
            return dialog;
        }
    }
}
