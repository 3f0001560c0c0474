package com.solvora.odfind;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * The searches waiting for the Scanner, which takes them one after another.
 */
public class SearchQueue extends LinkedBlockingQueue<Search> {
    private static final long serialVersionUID = 1L;
}
