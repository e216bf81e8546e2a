/*
 * Shows a policy consent dialog sized to 80% of the screen, with policy sections listed from two
 * string arrays through an inner adapter. The first list row is drawn by setPolicyText. That
 * method swaps the %1$s and %2$s placeholders for two link labels and makes each label open
 * WebviewActivity with a title and a page address. Cancel and OK clicks dismiss the dialog and
 * report to a PolicyListener, which must be set beforehand or the buttons do nothing.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.activity.WebviewActivity;

public class PolicyDialog extends Dialog implements View.OnClickListener {

    public PolicyDialog.PolicyListener listener;
    public Activity activity;


    public PolicyDialog(Activity activity) {
        super(activity, R.style.cornerDialog);
        this.setContentView(R.layout.policy_dialog);
        this.activity = activity;
        this.findViewById(R.id.cancel).setOnClickListener(this);
        this.findViewById(R.id.ok).setOnClickListener(this);
        ((ListView) this.findViewById(R.id.list)).setAdapter(new PolicyDialog.PolicyAdapter());
    }

    /**
     * Each placeholder's position is taken before it is replaced, so its span starts where the
     * label lands and ends at that start plus the label length. Example: in "Read %1$s and %2$s",
     * %1$s is at 5. After the replacement, %2$s is searched for in the updated text.
     */
    public static void setPolicyText(final Activity activity, TextView textView, String content) {
        int start_idx_1 = content.indexOf("%1$s");
        String link_1 = activity.getString(R.string.policy_link_1);
        content = content.replace("%1$s", link_1);
        int start_idx_2 = content.indexOf("%2$s");
        String link_2 = activity.getString(R.string.policy_link_2);
        content = content.replace("%2$s", link_2);
        SpannableString spannableString = new SpannableString(content);
        // indexOf returns -1 for a missing placeholder, and no span is added then. An index of 0
        // is also skipped by this check.
        if (start_idx_1 > 0) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(activity, WebviewActivity.class);
                    intent.putExtra("title", activity.getString(R.string.service_policy));
                    intent.putExtra("url", "https://policy.example/s/service.html");
                    activity.startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ds.linkColor);
                    ds.setUnderlineText(true);
                }
            }, start_idx_1, start_idx_1 + link_1.length(), 33);
            spannableString.setSpan(new ForegroundColorSpan(-668108814), start_idx_1, start_idx_1 + link_1.length(), 33);
        }

        if (start_idx_2 > 0) {
            spannableString.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(activity, WebviewActivity.class);
                    intent.putExtra("title", activity.getString(R.string.privacy_policy));
                    intent.putExtra("url", "https://policy.example/s/policy.html");
                    activity.startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ds.linkColor);
                    ds.setUnderlineText(true);
                }
            }, start_idx_2, start_idx_2 + link_2.length(), 33);
            spannableString.setSpan(new ForegroundColorSpan(-668108814), start_idx_2, start_idx_2 + link_2.length(), 33);
        }

        textView.setText(spannableString);
        // LinkMovementMethod is what lets the ClickableSpans receive taps.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setPolicyListener(PolicyDialog.PolicyListener listener) {
        this.listener = listener;

    }

    @Override
    public void onClick(View v) {
        // With no listener set, the buttons do nothing, not even dismiss. When a listener is set,
        // the dialog dismisses before the callback runs.
        if (this.listener != null) {
            this.dismiss();
            if (v.getId() == R.id.cancel) {
                this.listener.onCancel(v);
            } else if (v.getId() == R.id.ok) {
                this.listener.onConfirm(v);
            }

        }
    }

    /**
     * Sizes the window to 80% of the display in each dimension after the base setup. For example,
     * a 1080x1920 display gives 864x1536.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager.LayoutParams params = this.getWindow().getAttributes();
        DisplayMetrics d = new DisplayMetrics();
        this.getWindow().getWindowManager().getDefaultDisplay().getMetrics(d);
        params.width = (int) ((double) d.widthPixels * 0.8D);
        params.height = (int) ((double) d.heightPixels * 0.8D);
        this.getWindow().setAttributes(params);
    }

    /**
     * The row count comes from the titles array. The contents array must have at least as many
     * entries, because getView indexes it by the same position.
     */
    public class PolicyAdapter extends BaseAdapter {

        public String[] titles;
        public String[] contents;

        public PolicyAdapter() {
            this.titles = PolicyDialog.this.activity.getResources().getStringArray(R.array.policy_titles);
            this.contents = PolicyDialog.this.activity.getResources().getStringArray(R.array.policy_contents);
        }

        @Override
        public int getCount() {
            return this.titles.length;
        }

        @Override
        public String getItem(int position) {
            // Rows are built straight from the arrays, so this item value is not used by getView.
            return "";
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PolicyDialog.PolicyAdapter.ViewHolder holder;
            Object itemView;
            // A new row and its holder are inflated only when no recycled view is offered;
            // recycled rows reuse the holder stored in their tag.
            if (convertView == null) {
                itemView = LayoutInflater.from(PolicyDialog.this.activity).inflate(R.layout.policy_list_item, null);
                holder = new PolicyDialog.PolicyAdapter.ViewHolder();
                holder.titleView = (TextView) ((View) itemView).findViewById(R.id.title);
                holder.contentView = (TextView) ((View) itemView).findViewById(R.id.content);
                ((View) itemView).setTag(holder);
            } else {
                itemView = convertView;
                holder = (PolicyDialog.PolicyAdapter.ViewHolder) convertView.getTag();
            }

            // Row 0 hides its title and shows contents[0] with clickable links. Since rows are
            // recycled, the else branch has to make the title visible again.
            if (position == 0) {
                holder.titleView.setVisibility(View.GONE);
                holder.titleView.setText("");
                PolicyDialog.setPolicyText(PolicyDialog.this.activity, holder.contentView, this.contents[0]);
            } else {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.titleView.setText(this.titles[position]);
                holder.contentView.setText(this.contents[position]);
            }

            return (View) itemView;
        }

        public class ViewHolder {

            public TextView titleView;
            public TextView contentView;
        }
    }

    public interface PolicyListener {
        void onCancel(View view);

        void onConfirm(View view);
    }
}
