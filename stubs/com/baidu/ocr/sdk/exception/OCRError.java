// Stands in for the Baidu OCR SDK (com.baidu.ocr.sdk; a licensed cloud service that cannot be had here): plain
// stand-in, why a call failed.
package com.baidu.ocr.sdk.exception;

public class OCRError extends Exception {

    public OCRError(String message) {
        super(message);
    }
}
