// Stands in for Restlet 1.1's API (org.restlet.util.RouteList), written from this project's callers.
package org.restlet.util;

import java.util.ArrayList;

import org.restlet.Route;
import org.restlet.data.Request;
import org.restlet.data.Response;

/** The routes of a Router, in attach order. */
public class RouteList extends ArrayList<Route> {

	private static final long serialVersionUID = 1L;

	/**
	 * The route whose template matches the longest start of the request's remaining part: score = 0.5 + 0.5 *
	 * matched length / remaining length (1 for a full match). The highest score at or above requiredScore wins, the
	 * route attached first on a tie; null if none.
	 */
	public Route getBest(Request request, Response response, float requiredScore) {
		String remaining = request.getResourceRef().getRemainingPart();
		if (remaining == null) {
			remaining = "";
		}
		Route best = null;
		float bestScore = 0;
		for (Route route : this) {
			int matched = route.getTemplate().match(remaining);
			if (matched < 0) {
				continue;
			}
			float score = remaining.length() == 0 ? 1F : 0.5F + 0.5F * matched / remaining.length();
			if (score >= requiredScore && (best == null || score > bestScore)) {
				best = route;
				bestScore = score;
			}
		}
		return best;
	}
}
