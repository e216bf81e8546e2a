/*
 * Lets the user pick the old- or new-phone role and then shows a menu anchored to the bottom with
 * start and scan choices. The two choices go back to the caller as booleans "isOld" and "isStart"
 * with RESULT_OK.
 */
package com.jalnevo.xshare.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalnevo.xshare.R;

import app.util.DimenUtils;

import base.BaseActivity;

public class PhoneCloneEntryActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clone_main);

        setTitle(R.string.main_tab_exchange);
        findViewById(R.id.old_btn_id).setOnClickListener(
                this::onOldPhoneClicked);

        findViewById(R.id.new_btn_id).setOnClickListener(
                this::onNewPhoneClicked);

    }

    private void onOldPhoneClicked(View v) {
        showMenuDialog(true);
    }

    private void onNewPhoneClicked(View v) {
        showMenuDialog(false);
    }

    /**
     * The menu layout depends on isOld, and both layouts must contain views with the ids start and
     * scan.
     */
    public final void showMenuDialog(final boolean isOld) {
        final Dialog dialog = new Dialog(this, R.style.cornerDialog);
        final View contentView;
        if (isOld) {
            contentView = LayoutInflater.from(this).inflate(R.layout.exchange_oldphone_menu, null);
        } else {
            contentView = LayoutInflater.from(this).inflate(R.layout.exchange_newphone_menu, null);
        }
        dialog.setContentView(contentView);
        // The params set by setContentView are cast to MarginLayoutParams and made 16 dp narrower
        // than the screen, with an 8 dp bottom margin. For example, if 16 dp is 48 px on a 1080 px
        // screen, the menu is 1032 px wide.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)contentView.getLayoutParams();
        layoutParams.width = getResources().getDisplayMetrics().widthPixels - DimenUtils.dpToPx(16.0F);
        layoutParams.bottomMargin = DimenUtils.dpToPx(8.0F);
        contentView.setLayoutParams(layoutParams);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
        contentView.findViewById(R.id.start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                returnResult(isOld, true);
            }
        });
        contentView.findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                returnResult(isOld, false);
            }
        });
        dialog.show();
    }

    /**
     * Start sends isStart true and scan sends false. The dialog is dismissed before the result is
     * set.
     */
    public final void returnResult(boolean isOld, boolean isStart) {
        Intent data = new Intent();
        data.putExtra("isOld", isOld);
        data.putExtra("isStart", isStart);
        setResult(RESULT_OK, data);
        finish();
    }

}
