package com.dorvoto.toolbox;

/**
 * The explore lists; RestApi puts the lower-case name in the list's path.
 */
public enum ExploreList {
    POPULAR, STAFF_PICKS, RECENT;

    /**
     * Pages loaded at most, so a list stops growing after this many.
     */
    public int getMaxPages() {
        return 10;
    }
}
