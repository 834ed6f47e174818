// Stands in for the Baidu OCR SDK (com.baidu.ocr.sdk; a licensed cloud service that cannot be had here): plain
// stand-in, told the result or the error of a call. Java, so the screens may take either as nullable or not.
package com.baidu.ocr.sdk;

import com.baidu.ocr.sdk.exception.OCRError;

public interface OnResultListener<T> {

    void onResult(T result);

    void onError(OCRError error);
}
