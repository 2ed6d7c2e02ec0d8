package com.dorvoto.explore;

/**
 * One page of an explore list; next is null on the last page.
 */
public class ExploreResults {
    public String next;
    public ExploreData[] results;
}
