package com.solvora.odfind;

/**
 * Receives each match as the container, the password that opened it (null when none was needed)
 * and the criteria used.
 */
public interface MatchListener {
    void fileMatched (final ODF odf,
                      final String password,
                      final SearchCriteria criteria);
}
