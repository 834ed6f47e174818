// Stands in for the resource ids of azhon appupdate (not served): plain stand-in. As in an Android build, where a
// library's R ids are the app's merged ids, content is the app's own R.id.content (the container in item_device).
package com.azhon.appupdate;

public final class R {

    public static final class id {
        public static final int content = com.evsara.security.R.id.content;
    }
}
