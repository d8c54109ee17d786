// Stands in for Restlet 1.1's API (org.restlet.Context), written from this project's callers.
package org.restlet;

/** Handed to Resources, Filters, Routers and Applications; the callers never ask it for anything. */
public class Context {
}
