// Stands in for Restlet 1.1's API (org.restlet.data.CharacterSet), written from this project's callers.
package org.restlet.data;

/** A character set name; it goes into the charset= parameter as given. */
public final class CharacterSet {

	public static final CharacterSet UTF_8 = new CharacterSet("UTF-8");
	public static final CharacterSet ISO_8859_1 = new CharacterSet("ISO-8859-1");

	private final String name;

	public CharacterSet(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CharacterSet && name.equalsIgnoreCase(((CharacterSet) o).name);
	}

	@Override
	public int hashCode() {
		return name.toLowerCase().hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
