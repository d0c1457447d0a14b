/*
 * Predicate that tests a candidate against one expected string, with the check picked by kind:
 * kinds 0 through 3 need a Bookmark whose url equals it exactly.
 */
package app.download;

import java.util.function.Predicate;

public final class NameMatchPredicate implements Predicate {
	public final String expected;
	public final int kind;

	public NameMatchPredicate(String expected, int kind) {
		this.expected = expected;
		this.kind = kind;
	}

	@Override
	public final boolean test(Object candidate) {
		switch (kind) {
			case 0: {
				Bookmark entry = (Bookmark) candidate;
				return entry.url.equals(expected);
			}
			case 1: {
				Bookmark entry = (Bookmark) candidate;
				return entry.url.equals(expected);
			}
			case 2: {
				Bookmark entry = (Bookmark) candidate;
				return entry.url.equals(expected);
			}
			case 3: {
				Bookmark entry = (Bookmark) candidate;
				return entry.url.equals(expected);
			}
		}
		// Every other kind lands here and needs a DownloadFileName; a root playlist never matches,
		// even when its twimg prefix equals expected.
		DownloadFileName entry = (DownloadFileName) candidate;
		String prefix = MediaUtils.twimgPathPrefix(entry.sourceUrl);
		return expected.equals(prefix) && !MediaUtils.isTwimgRootPlaylist(entry.sourceUrl);
	}
}
