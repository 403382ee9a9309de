/*
 * WebViewClient for the privacy policy sheet. When the page finishes loading, it shows the sheet's
 * privacy button, but only if AdsHelper reports that privacy options are required. Clicking that
 * button opens AdsHelper's privacy options. Every link tap is intercepted: links to the policy
 * host close the sheet, links to the second host open in an external viewer, and all others are
 * ignored.
 */
package com.melsarix.toolkit.fake.pro.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.alarm.BannerBottomSheetDialog;

import app.ads.AdsHelper;

class PrivacyPolicyWebClient extends WebViewClient {

    final CallFragment fragment;
    final BannerBottomSheetDialog sheet;
    final View privacyButton;

    PrivacyPolicyWebClient(CallFragment fragment, BannerBottomSheetDialog sheet, View privacyButton) {
        this.fragment = fragment;
        this.sheet = sheet;
        this.privacyButton = privacyButton;
    }

    /**
     * Opens AdsHelper's privacy options for this screen; it does not dismiss the sheet.
     */
    private void closeDialog(View view) {
        AdsHelper.getInstance(fragment).showPrivacyOptions(fragment);
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        final View view = this.privacyButton;
        // The button may be absent from the layout, and it stays hidden unless privacy options are
        // required.
        if (view != null && AdsHelper.isPrivacyOptionsRequired(fragment)) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(v -> closeDialog(v));
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if (url.contains("policy.example")) {
            sheet.dismiss();
        } else if (url.contains("google.com")) {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        return true;
    }
}
