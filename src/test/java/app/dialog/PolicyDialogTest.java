/*
 * Checks PolicyDialog on a bare Robolectric Activity in two ways. First, each of its two buttons
 * dismisses it and reports to the listener, in click order. Second, the first row of its list
 * shows two clickable links, and the second link starts WebviewActivity with the privacy-policy
 * title.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.activity.WebviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PolicyDialogTest {

    @Test
    public void buttonsCloseTheDialogAndReportDeclineOrAgree() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PolicyDialog dialog = new PolicyDialog(activity);
        // One list records both clicks, so the final assert checks their order and that each
        // button reported exactly once.
        List<String> calls = new ArrayList<>();
        dialog.setPolicyListener(new PolicyDialog.PolicyListener() {
            @Override
            public void onCancel(View view) {
                calls.add("cancel");
            }

            @Override
            public void onConfirm(View view) {
                calls.add("confirm");
            }
        });
        dialog.show();
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
        // Shown again because the cancel click dismissed it; the same listener is still attached,
        // so "confirm" lands after "cancel".
        dialog.show();
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(List.of("cancel", "confirm"), calls);
    }

    @Test
    public void firstRowLinksServiceThenPrivacyPolicy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PolicyDialog dialog = new PolicyDialog(activity);
        ListView list = dialog.findViewById(R.id.list);
        // Builds row 0 straight from the adapter with no recycled view, so the test needs no
        // ListView layout pass.
        View row = list.getAdapter().getView(0, null, list);
        // The first row has its title hidden and shows only its content text.
        assertEquals(View.GONE, row.findViewById(R.id.title).getVisibility());
        Spanned text = (Spanned) ((TextView) row.findViewById(R.id.content)).getText();
        // The assertions below expect links[0] to be the service link and links[1] the privacy
        // link.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // Each link covers its own words, though the first replacement shifted the second marker.
        assertEquals(activity.getString(R.string.policy_link_1),
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals(activity.getString(R.string.policy_link_2),
                text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        // Clicking the second link only records the start intent on the shadow; WebviewActivity
        // does not actually run.
        links[1].onClick(row);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(activity.getString(R.string.privacy_policy), web.getStringExtra("title"));
    }
}
