// Stands in for the Baidu OCR SDK (com.baidu.ocr.sdk; a licensed cloud service that cannot be had here): plain
// stand-in, the fields read from an identity card (the stand-in reads the one a test hands it).
package com.baidu.ocr.sdk.model;

public class IDCardResult {

    private String idNumber;
    private String name;
    private String gender;
    private String ethnic;
    private String birthday;
    private String address;

    public IDCardResult(String idNumber, String name, String gender, String ethnic, String birthday, String address) {
        this.idNumber = idNumber;
        this.name = name;
        this.gender = gender;
        this.ethnic = ethnic;
        this.birthday = birthday;
        this.address = address;
    }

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
