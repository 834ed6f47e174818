/*
 * Declares an empty public class with no fields or methods.
 */
package com.evsara.security.bean;

public class CheckLogBean_$$ExternalSynthetic0 {
}
