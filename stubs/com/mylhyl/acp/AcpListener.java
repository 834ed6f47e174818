// Stands in for Acp (com.mylhyl.acp, not served): small working replacement, told whether Android granted all
// the permissions asked for, or which it denied. Java, so the screens may take the list as List or MutableList.
package com.mylhyl.acp;

import java.util.List;

public interface AcpListener {

    void onGranted();

    void onDenied(List<String> permissions);
}
