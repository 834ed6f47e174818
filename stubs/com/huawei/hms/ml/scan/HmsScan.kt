// Stands in for Huawei Scan Kit (com.huawei.hms; not served): small working replacement, a code found in a picture: its text.
package com.huawei.hms.ml.scan

class HmsScan(val originalValue: String)
