package com.bravolor.mainmodel.helper;

/**
 * A bookmark list of the user's, with the number of entries it holds.
 */
public class Bookmark {
    public int id;
    public String title;
    public int itemsCount;
    public int color;
}
