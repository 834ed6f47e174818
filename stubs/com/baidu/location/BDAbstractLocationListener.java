// Stands in for the Baidu location SDK (com.baidu.location; it needs native code that cannot load here): small
// working replacement, the listener that LocationClient hands each fix to.
package com.baidu.location;

public abstract class BDAbstractLocationListener {

    public abstract void onReceiveLocation(BDLocation location);
}
