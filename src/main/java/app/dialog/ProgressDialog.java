/*
 * A themed dialog built from the progress_dialog layout; its single message view is set through
 * setMessage with a string resource id.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.jalnevo.xshare.R;

public class ProgressDialog extends Dialog {

    public TextView messageView;

    public ProgressDialog(Context ctx) {
        super(ctx, R.style.BaseDialog);
        this.setContentView(R.layout.progress_dialog);
        this.messageView = this.findViewById(R.id.tv_progress_msg);
    }

    public void setMessage(int resId) {
        this.messageView.setText(resId);
    }
}
