/*
 * Home screen whose buttons lead to the app's main actions. onViewCreated makes this fragment the
 * click listener for all six buttons, and onClick dispatches by view. Send, receive and join go
 * through methods on MainActivity, while history, settings and invite start activities directly.
 * onCreateAnimation supplies the open and close animations for fragment transactions.
 */
package app.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.activity.InboxActivity;
import com.jalnevo.xshare.activity.MainActivity;
import com.jalnevo.xshare.activity.MoreActivity;
import com.jalnevo.xshare.activity.PhoneCloneEntryActivity;

public class HomeFragment extends BaseFragment2 implements View.OnClickListener {
    public static final String TAG = HomeFragment.class.getName();
    public View sendButton, receiveButton;

    @Override
    public void onClick(View v) {
        // Clicks that arrive while detached are dropped.
        if (getActivity() == null) return;
        // The send and receive buttons are matched by reference and the rest by id. The casts
        // require the host activity to be a MainActivity.
        if (v == sendButton) {
            ((MainActivity) getActivity()).openSend(sendButton);
        } else if (v == receiveButton) {
            ((MainActivity) getActivity()).openReceive();
        } else if (v.getId() == R.id.history_btn_id) {
            startActivity(new Intent(getActivity(), InboxActivity.class));
        } else if (v.getId() == R.id.scan) {
            ((MainActivity) getActivity()).openJoinAp();
        } else if (v.getId() == R.id.setting_btn) {
            startActivity(new Intent(getActivity(), MoreActivity.class));
        } else if (v.getId() == R.id.ll_invite) {
            Intent intent = new Intent(getActivity(), PhoneCloneEntryActivity.class);
            // Started from the activity, so the result with request code 1999 is delivered to the
            // activity's onActivityResult.
            getActivity().startActivityForResult(intent, 1999);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_home_2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 找Id之后进行设置点击监听
        sendButton = view.findViewById(R.id.send_btn_id);
        sendButton.setOnClickListener(this);
        receiveButton = view.findViewById(R.id.recv_btn_id);
        receiveButton.setOnClickListener(this);
        View historyButton = view.findViewById(R.id.history_btn_id);
        historyButton.setOnClickListener(this);
        View joinApBtn = view.findViewById(R.id.scan);
        joinApBtn.setOnClickListener(this);
        view.findViewById(R.id.ll_invite).setOnClickListener(this);
        view.findViewById(R.id.setting_btn).setOnClickListener(this);
    }

    public void onPageSelected(int position) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * 创建此fragment的入场和出场动画
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // A transit of 0 is FragmentTransaction.TRANSIT_NONE. Returning null leaves the default
        // behaviour in place.
        if (transit == 0) return null;
        if (enter) {
            return AnimationUtils.loadAnimation(getContext(),
                    R.anim.fragment_open_enter);
        } else {
            return AnimationUtils.loadAnimation(getContext(),
                    R.anim.fragment_close_exit);
        }
    }
}
