// Stands in for the Baidu OCR SDK (com.baidu.ocr.sdk; a licensed cloud service that cannot be had here): plain
// stand-in, the fields read from an identity card (the stand-in never reads one).
package com.baidu.ocr.sdk.model;

public class IDCardResult {

    private String idNumber;
    private String name;
    private String gender;
    private String ethnic;
    private String birthday;
    private String address;

    public String getIdNumber() {
        return idNumber;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getEthnic() {
        return ethnic;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getAddress() {
        return address;
    }
}
