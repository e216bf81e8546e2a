/*
 * Shows the state of a shared access point: a QR code of the current AP link, an auth-code line,
 * the local nickname, and a list of connected devices with platform icons. onFinishInflate binds
 * the child views, so the setters only work after inflation. setGroupInfo drives updateGroupInfo,
 * which shows either a stopped or disconnected tip with a relink button (null info) or the
 * connection panel. setUsers fills the member list or shows a waiting tip. The owner flag picks
 * between sender and receiver wording when those updates run, so it needs to be set before them.
 */
package com.jalnevo.xshare.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.kp.APInfo;

import app.core.WifiService;

import app.util.ApLinks;
import app.util.DimenUtils;
import app.util.QrUtils;

import java.util.List;

import device.ConnectedDevice;
import device.DeviceRegistry;

/* UI component for showing access point info */
public class APInfoView extends LinearLayout {
    public APInfo groupInfo;
    public boolean owner;
    public LayoutInflater inflater;

    public ImageView groupQrImage;
    public TextView nickText;
    public TextView authCodeText;
    public LinearLayout usersLayout;
    public LinearLayout emptyTipLayout;
    public TextView emptyTipText;
    public Button relinkButton;
    public View connInfo;
    /**
     * Holds the text last encoded in the QR so an unchanged link does not rebuild the bitmap; it
     * is reset on null info so the next link always redraws.
     */
    public String lastQrText;

    public APInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        groupQrImage = findViewById(R.id.group_qr_img);
        nickText = findViewById(R.id.my_nick_tv);
        authCodeText = findViewById(R.id.authcode);
        usersLayout = findViewById(R.id.group_users_layout);
        emptyTipLayout = findViewById(R.id.emtpy_tip_layout);
        emptyTipText = findViewById(R.id.empty_tip_tv);
        relinkButton = findViewById(R.id.relink_btn);
        connInfo = findViewById(R.id.conn_info);
        inflater = LayoutInflater.from(getContext());

        // The nickname is read only once at inflation, so later profile changes are not shown.
        String myNick = DeviceRegistry.getInstance().getProfile().getDisplayName();
        nickText.setText(getResources().getString(R.string.group_info_nick, myNick));
    }

    public final void updateGroupInfo(APInfo info) {
        if (info == null) {
            lastQrText = null;
            // Null info shows the "----" placeholder, clears the QR image and shows the relink
            // button, whose label depends on owner.
            authCodeText.setText(getResources().getString(R.string.auth_code, "----"));
            groupQrImage.setImageBitmap(null);
            emptyTipLayout.setVisibility(VISIBLE);
            emptyTipText.setText(owner ? R.string.group_stopped : R.string.group_disconnect);
            relinkButton.setText(owner ? R.string.to_create_group : R.string.to_join_group);
            relinkButton.setVisibility(View.VISIBLE);
            connInfo.setVisibility(GONE);
            return;
        }

        connInfo.setVisibility(VISIBLE);
        // The waiting tip is shown only while the member list is hidden; if members are listed,
        // the tip stays as updateUsers left it.
        if (usersLayout.getVisibility() != VISIBLE) {
            emptyTipLayout.setVisibility(VISIBLE);
            emptyTipText.setText(owner ? R.string.wait_for_receiver : R.string.wait_for_sender);
            relinkButton.setVisibility(GONE);
        }

        // The QR text comes from WifiService's current AP info, not from the info argument.
        String qrStr = ApLinks.buildApLink(WifiService.getInstance().getApInfo());
        if (!TextUtils.equals(qrStr, lastQrText)) {
            lastQrText = qrStr;
            // A square bitmap whose side is the group_info_qr_width dimension in pixels.
            int w = DimenUtils.getDimenPx(R.dimen.group_info_qr_width);
            Bitmap qr = QrUtils.createBitmap(qrStr, w, w, null);
            groupQrImage.setVisibility(VISIBLE);
            groupQrImage.setImageBitmap(qr);
        }
        // The auth-code line is filled with info.mOwnerDisplayName.
        authCodeText.setText(getResources().getString(R.string.auth_code, info.mOwnerDisplayName));
    }

    public final void updateUsers(List<ConnectedDevice> users) {
        // For a null or empty list, the waiting tip appears only if group info has been set;
        // otherwise the disconnected state from updateGroupInfo stays.
        if (users == null || users.size() == 0) {
            if (groupInfo != null) {
                usersLayout.removeAllViews();
                usersLayout.setVisibility(GONE);
                emptyTipLayout.setVisibility(VISIBLE);
                emptyTipText.setText(owner ? R.string.wait_for_receiver : R.string.wait_for_sender);
                relinkButton.setVisibility(GONE);
            }
            return;
        }

        emptyTipLayout.setVisibility(GONE);
        usersLayout.setVisibility(VISIBLE);
        usersLayout.removeAllViews();
        for (ConnectedDevice u : users) {
            // Each row is inflated without a parent and then appended in list order.
            View v = inflater.inflate(R.layout.group_member, null);
            ((TextView)v.findViewById(R.id.user_name)).setText(u.getProfile().getDisplayName());
            ImageView icon = v.findViewById(R.id.user_avatar);
            // Android is checked first, then iOS; any other device gets the PC icon.
            if (u.isAndroid()) {
                icon.setImageResource(R.drawable.dev_android);
            } else if (u.isIos()) {
                icon.setImageResource(R.drawable.dev_iphone);
            } else {
                icon.setImageResource(R.drawable.dev_pc);
            }
            usersLayout.addView(v);
        }
        usersLayout.invalidate();
    }

    public void setGroupInfo(APInfo info) {
        // The objects are compared by reference. The update runs when the stored info is null or a
        // different object is passed, and is skipped only when the same non-null object is passed
        // again. groupInfo still holds the old value while updateGroupInfo runs.
        if (groupInfo == null || groupInfo != info) {
            updateGroupInfo(info);
            groupInfo = info;
        }
    }

    public void setUsers(List<ConnectedDevice> users) {
        updateUsers(users);
    }

    public void setOwner(boolean isOwner) {
        owner = isOwner;
    }
}
