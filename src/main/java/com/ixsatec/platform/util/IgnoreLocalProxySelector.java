/*
 * Declares a public class with no fields or methods of its own.
 */
package com.ixsatec.platform.util;

public class IgnoreLocalProxySelector {
}
