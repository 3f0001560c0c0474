package com.solvora.odfind;

/**
 * Receives each match as the container, its entry name and the criteria used.
 */
public interface MatchListener {
    void fileMatched (final ODF odf,
                      final String entry,
                      final SearchCriteria criteria);
}
