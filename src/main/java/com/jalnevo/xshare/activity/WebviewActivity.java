/*
 * Displays a web page inside the app. The launching intent supplies the address in the extra "url"
 * and, optionally, a screen title in "title". onCreate sets the layout and a default title before
 * init runs, so a supplied title replaces the default. init attaches the nested WebViewClient
 * before loading, so every navigation and certificate error, from the first request on, goes
 * through it.
 */
package com.jalnevo.xshare.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jalnevo.xshare.R;

import base.BaseActivity;

public class WebviewActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, because init finds the web view by its id in this
        // layout.
        setContentView(R.layout.activity_web);
        setTitle(R.string.activity_more);
        init();
    }

    public class SslWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            // Returning false lets the WebView load the new address itself, so followed links stay
            // on this screen.
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        @Override
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(WebviewActivity.this);
            String message = getString(R.string.ssl_error);
            builder.setNegativeButton(R.string.dialog_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            handler.proceed();
                        }
                    });
            builder.setPositiveButton(R.string.dialog_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            handler.cancel();
                        }
                    });
            AlertDialog sslDialog = builder.create();
            sslDialog.setTitle("SSL Certificate Error");
            sslDialog.setMessage(message);
            // The dialog is not cancelable, so it closes only through one of its two buttons, and
            // each button gives the handler an answer before the load goes on or stops.
            sslDialog.setCancelable(false);
            sslDialog.show();
        }
    }

    public final void init() {
        final WebView WebView = findViewById(R.id.web_view);
        WebView.setWebViewClient(new SslWebViewClient());
        final Intent intent= getIntent();
        String url= intent.getStringExtra("url");

        // The title extra is optional; without it, the title set in onCreate stays.
        if(intent.getStringExtra("title")!=null){
            setTitleText((intent.getStringExtra("title")));
        }

        WebView.loadUrl(url);
    }
}
