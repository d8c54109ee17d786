/*
 * A deprecated subclass of ForbidSubStr whose constructors convert lists or a single string into a
 * String array and pass it to one of two superclass constructors.
 */
package org.supercsv.cellprocessor.constraint;

import java.util.List;

import org.supercsv.cellprocessor.ift.CellProcessor;

/**
 * Use instead {@link ForbidSubStr}.
 */
@Deprecated
public class StrForbidden extends ForbidSubStr {

	public StrForbidden(List<String> forbiddenStrings) {
		// Copies the list into an array sized to fit; a null list throws NullPointerException
		// here.
		this(forbiddenStrings.toArray(new String[0]));
	}

	public StrForbidden(List<String> forbiddenStrings, CellProcessor next) {
		this(forbiddenStrings.toArray(new String[0]), next);
	}

	public StrForbidden(String... forbiddenStrings) {
		super(forbiddenStrings);
	}

	public StrForbidden(String forbiddenString, CellProcessor next) {
		// Wraps the single string in a one-element array.
		this(new String[] { forbiddenString }, next);
	}

	public StrForbidden(String[] forbiddenStrings, CellProcessor next) {
		super(forbiddenStrings, next);
	}
}
