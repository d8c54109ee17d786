/*
 * Declares a Restlet Component subclass that adds or overrides nothing, so it behaves exactly like
 * Component.
 */
package com.ixsatec.platform.runtime.restlet;

import org.restlet.Component;

public class PlatformComponent extends Component {
}
