// Stands in for the Baidu OCR SDK (com.baidu.ocr.sdk; a licensed cloud service that cannot be had here): plain
// stand-in. The service's licence cannot be checked here, so every call answers with an OCRError, on the main
// thread, and the screens report that OCR is unavailable; unless a test hands it a card, which it then "reads".
package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;

public class OCR {

    private static final String UNAVAILABLE = "Baidu OCR is not available in this build";

    /** The identity card that the stand-in reads, as a test hands it; null: the service is unavailable. */
    public static IDCardResult card;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private OCR() {
    }

    public static OCR getInstance(Context context) {
        return new OCR();
    }

    public void initAccessToken(OnResultListener<AccessToken> listener, Context context) {
        if (card == null) fail(listener); else handler.post(() -> listener.onResult(new AccessToken()));
    }

    public void recognizeIDCard(IDCardParams params, OnResultListener<IDCardResult> listener) {
        if (card == null) fail(listener); else handler.post(() -> listener.onResult(card));
    }

    private void fail(OnResultListener<?> listener) {
        handler.post(() -> listener.onError(new OCRError(UNAVAILABLE)));
    }
}
