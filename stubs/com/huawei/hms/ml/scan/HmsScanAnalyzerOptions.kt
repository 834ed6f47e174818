// Stands in for Huawei Scan Kit (com.huawei.hms; not served): small working replacement, the options of a decode. Every code type zxing knows is decoded, whatever the types
// and mode named.
package com.huawei.hms.ml.scan

class HmsScanAnalyzerOptions private constructor() {

    class Creator {

        fun setHmsScanTypes(type: Int): Creator {
            return this
        }

        fun setPhotoMode(photoMode: Boolean): Creator {
            return this
        }

        fun create(): HmsScanAnalyzerOptions {
            return HmsScanAnalyzerOptions()
        }
    }
}
