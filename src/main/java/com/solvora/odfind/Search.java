/*
 * Holds one search request with all-final fields. The GUI builds it from its panes and queues it,
 * and the Scanner reads it through the getters.
 */
package com.solvora.odfind;

import java.io.File;

/**
 * One queued search: the criteria, the directory, and whether subdirectories and hidden files
 * are searched too.
 */
public class Search {

    public Search (final SearchCriteria criteria,
                   final File directory,
                   final boolean recursive,
                   final boolean hidden) {
        this.criteria = criteria;
        this.directory = directory;
        this.recursive = recursive;
        this.hidden = hidden;
    }

    public SearchCriteria getSearchCriteria() {
        return criteria;
    }

    public File getDirectory() {
        return directory;
    }

    public boolean isRecursive() {
        return recursive;
    }

    /**
     * When this is false, Scanner skips hidden files and hidden directories alike.
     */
    public boolean isHidden() {
        return hidden;
    }

    private final SearchCriteria criteria;
    private final File directory;
    private final boolean recursive;
    private final boolean hidden;
}
