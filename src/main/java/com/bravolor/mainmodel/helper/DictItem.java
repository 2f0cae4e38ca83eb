package com.bravolor.mainmodel.helper;

/**
 * A dictionary entry. The body is the stored text, compressed when the dictionary says so;
 * description is the body prepared for display.
 */
public class DictItem {
    public int id;
    public String title;
    public byte[] body;
    public String description;
    public int lang;
    public boolean isEdited;
    public boolean isAdded;
    public CategoryItem categoryItem;
}
