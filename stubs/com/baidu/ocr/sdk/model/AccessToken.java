// Stands in for the Baidu OCR SDK (com.baidu.ocr.sdk; a licensed cloud service that cannot be had here): plain
// stand-in, the service's access token (the stand-in's own, which the cloud stand-in takes).
package com.baidu.ocr.sdk.model;

public class AccessToken {

    private String accessToken = "stand-in";

    public String getAccessToken() {
        return accessToken;
    }
}
