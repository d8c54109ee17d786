/*
 * Declares a package-private final class with no fields or methods.
 */
package com.ixsatec.platform.util;

final class DirectProxyHandler
{
}
