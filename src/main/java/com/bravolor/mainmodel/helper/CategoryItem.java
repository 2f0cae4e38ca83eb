package com.bravolor.mainmodel.helper;

/**
 * A category of the dictionary, with the number of entries it holds.
 */
public class CategoryItem extends DictItem {
    public int itemCount;

    /**
     * The top of the category tree (id 0): its children are the top-level categories.
     */
    public static CategoryItem root(){
        return new CategoryItem();
    }
}
