/*
 * Wraps one Google Mobile Ads interstitial: the constructor creates it, attaches a listener and
 * starts a single load request, and showInterstitial later displays it only once that load has
 * completed. The listener records success or failure in state and logs a readable reason for
 * failures through getErrorReason. Loading starts right away in the constructor, so the ad has
 * time to arrive before a caller asks to show it; no further load is requested after a show.
 */
package com.gmail.heagoo.apkcreator.free;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterestAdManager {
    private final static String AD_UNIT_ID =
            "ca-app-pub-0000000000000000/0000000000";

    private final static String LOG_TAG = "DEBUG";

    private final static int LOAD_SUCCEED = 1;
    private final static int LOAD_FAILED = 2;

    private Context ctx;
    private InterstitialAd interstitialAd;

    private long loadStartTime = 0;

    private int state = 0;

    /**
     * init must run before loadInterstitial, because loading calls into the InterstitialAd object
     * that init creates.
     */
    public InterestAdManager(Context ctx) {
        this.ctx = ctx;
        init();
        loadInterstitial();
    }

    private void init() {
        interstitialAd = new InterstitialAd(ctx);

        interstitialAd.setAdUnitId(AD_UNIT_ID);

        // Callbacks arrive asynchronously after loadAd; state moves from 0 to LOAD_SUCCEED or
        // LOAD_FAILED depending on which one fires.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                state = LOAD_SUCCEED;
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                String message = String.format("onAdFailedToLoad (%s)",
                        getErrorReason(errorCode));
                Log.d(LOG_TAG, message);
                state = LOAD_FAILED;
            }
        });
    }

    private void loadInterstitial() {
        // The request marks the emulator as a test device, so runs on an emulator receive test ads
        // rather than live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                .build();
        interstitialAd.loadAd(adRequest);
        loadStartTime = System.currentTimeMillis();
    }

    public void showInterstitial() {
        // Show the interstitial only if it has finished loading
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Maps the four known AdRequest error codes to short text; any other code yields an empty
     * string, so the log line reads "onAdFailedToLoad ()".
     */
    private String getErrorReason(int errorCode) {
        String errorReason = "";
        switch (errorCode) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                errorReason = "Internal error";
                break;
            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                errorReason = "Invalid request";
                break;
            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                errorReason = "Network Error";
                break;
            case AdRequest.ERROR_CODE_NO_FILL:
                errorReason = "No fill";
                break;
        }
        return errorReason;
    }
}
