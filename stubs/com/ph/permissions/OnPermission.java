// Stands in for com.ph.permissions (not served): small working replacement, told which permissions Android
// granted (all: every one asked for) and which it denied (never: the user has to grant them in Settings).
package com.ph.permissions;

import java.util.List;

public interface OnPermission {

    void hasPermission(List<String> granted, boolean all);

    void noPermission(List<String> denied, boolean never);
}
