// Stands in for the Baidu location SDK (com.baidu.location; it needs native code that cannot load here): small
// working replacement, a named place near a fix.
package com.baidu.location;

public class Poi {

    private final String name;

    Poi(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
