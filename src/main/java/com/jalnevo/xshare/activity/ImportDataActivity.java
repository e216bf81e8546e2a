/*
 * Restores SMS, contacts and call log from the backup paths in the "sms", "contact" and "call-log"
 * extras while showing a progress dialog. onCreate builds the dialog and checks permissions, and
 * the import starts directly or after the permission request returns. The background task posts
 * progress as handler messages (what 0, 1, 2 for SMS, contacts, call log; arg1 total, arg2
 * progress), and handleMessage updates the dialog on the main thread. About two seconds after the
 * start at the earliest, returnImportResult returns the counts and finishes.
 */
package com.jalnevo.xshare.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.jalnevo.xshare.R;
import com.jalnevo.xshare.XShareApp;

import app.resources.BooleanValues;

import app.util.StatusBarUtils;
import app.util.PermissionChecker;

import app.share2.TaskExecutor;

import app.backup.BackupHelper;

import app.dialog.DialogBuilder;

@SuppressLint("NewApi")
public class ImportDataActivity extends Activity implements Handler.Callback {
    public String smsPath;
    public String contactPath;
    public String callLogPath;

    /**
     * Written by the background task and read by returnImportResult, which runs only after the
     * task posts it to the handler.
     */
    public int smsCount;
    public int contactCount;
    public int callLogCount;

    public DialogBuilder progressDialog;
    public Handler handler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            StatusBarUtils.setStatusBarColorWithWindow(this, null, Color.WHITE);
        }

        smsPath = getIntent().getStringExtra("sms");
        contactPath = getIntent().getStringExtra("contact");
        callLogPath = getIntent().getStringExtra("call-log");

        // The handler binds to the thread running onCreate, the main thread, so handleMessage and
        // the posted result can touch the dialog.
        this.handler = new Handler(this);
        DialogBuilder.Builder builder = new DialogBuilder.Builder(this);
        // The dialog cannot be cancelled by the user; any dismissal finishes the activity.
        builder.setShowProgress(true).setTitle(R.string.import_dlg_title).setCancelable(false).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        progressDialog = builder.create();
        progressDialog.show();
        progressDialog.setProgressTitle(getString(R.string.import_dlg_prepare));

        checkPermissionsThenImport();
    }


    public final void startImport() {
        TaskExecutor.getInstance().getExecutor().execute(new Runnable() {
            // Message codes 0, 1 and 2 here must match the cases in handleMessage.
            private void sendSmsProgress(int total, int prog) {
                handler.sendMessage(handler.obtainMessage(0,
                        total, prog));
            }


            private void sendContactProgress(int total, int prog) {
                handler.sendMessage(handler.obtainMessage(1,
                        total, prog));
            }


            private void sendCallLogProgress(int total, int prog) {
                handler.sendMessage(handler.obtainMessage(2,
                        total, prog));
            }


            public void run() {

                // The start time feeds the minimum two-second display of the dialog computed at
                // the end of run.
                final long tTime = SystemClock.elapsedRealtime();
                // first of all exchange sms
                if (smsPath != null ) {
                    if (BooleanValues.smsEnabled) {
                        smsCount = BackupHelper.restoreSms(smsPath, XShareApp.appContext, new BackupHelper.ProgressListener() {
                            public void onProgress(int totalCount, int progress) {
                                sendSmsProgress(totalCount, progress);
                            }

                        });
                    } else {
                        // With SMS restore disabled, nothing is restored but smsCount is set to 1.
                        smsCount = 1;
                    }
                }

                // second exchange contact
                if (contactPath != null) {
                    contactCount = BackupHelper.restoreContacts(contactPath, XShareApp.appContext,
                            new BackupHelper.ProgressListener() {
                                public void onProgress(int totalCount, int progress) {
                                    sendContactProgress(totalCount, progress);
                                }

                            });
                }

                // third exchange call log
                if (callLogPath != null) {
                    callLogCount = BackupHelper.restoreCallLog(callLogPath, XShareApp.appContext,
                            new BackupHelper.ProgressListener() {
                                public void onProgress(int totalCount, int progress) {
                                    sendCallLogProgress(totalCount, progress);
                                }

                            });
                }

                // For example a 500 ms import leaves 1500 ms, so the result is posted with that
                // delay; a 3000 ms import gives -1000 and is posted immediately.
                long restTime = 2 * 1000 - (SystemClock.elapsedRealtime() - tTime);
                if (restTime < 0) {
                    handler.post(new Runnable() {
                        public void run() {
                            returnImportResult();
                        }
                    });

                } else {
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            returnImportResult();
                        }
                    }, restTime);
                }
            }
        });
    }




    /**
     * import result
     */
    public final void returnImportResult() {
        // Only the categories that were requested get a key, using the same names as the input
        // extras.
        Intent data = new Intent();
        if (smsPath != null) {
            data.putExtra("sms", smsCount);
        }
        if (contactPath != null) {
            data.putExtra("contact", contactCount);
        }

        if (callLogPath != null ) {
            data.putExtra("call-log", callLogCount);
        }

        setResult(RESULT_OK, data);
        finish();
    }


    /**
     * One permission item is added per non-empty path, and the SMS item only when SMS restore is
     * enabled; when requestIfNeeded returns true the import starts now, otherwise it starts from
     * onActivityResult.
     */
    public final void checkPermissionsThenImport() {
        PermissionChecker perChecker = new PermissionChecker();
        if (!TextUtils.isEmpty(smsPath)) {

           if(BooleanValues.smsEnabled) {
               perChecker.addItem(3, true, getString(R.string.exchange_default_sms_prompt));

           }
        }
        if (!TextUtils.isEmpty(contactPath)) {
            perChecker.addItem(5, true, getString(R.string.exchange_contact_prompt));
        }
        if (!TextUtils.isEmpty(callLogPath)) {
            perChecker.addItem(2, true, getString(R.string.exchange_calllog_prompt));
        }
        if (perChecker.requestIfNeeded(this, 30864)) {
            startImport();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The import starts whatever the result code of the permission request.
        if (requestCode == 30864) {
            startImport();
        } else if (requestCode == 0x3ea) {
            finish();
        }
    }


    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // Progress 0 marks the start of a category, so the title is changed only then.
                if (msg.arg2 == 0) {
                    progressDialog.setProgressTitle(getString(R.string.import_str, getString(R.string.exchange_message)));
                }
                break;
            case 1:
                if (msg.arg2 == 0) {
                    progressDialog.setProgressTitle(getString(R.string.import_str, getString(R.string.exchange_contact)));
                }
                break;
            case 2:
                if (msg.arg2 == 0) {
                    progressDialog.setProgressTitle(getString(R.string.import_str, getString(R.string.exchange_calllog)));
                }
                break;
        }

        // For example arg1 120 and arg2 0 sets the maximum to 120 and shows "0/120"; later
        // messages update only the text and bar.
        if (msg.arg2 == 0) {
            progressDialog.setMax(msg.arg1);
        }
        progressDialog.setProgressNumber(msg.arg2 + "/" + msg.arg1);
        progressDialog.setProgress(msg.arg2);
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
