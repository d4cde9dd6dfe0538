/*
 * Supplies the fixed list of six tools for the main screen's grid, each an id, a title and a
 * drawable resource. getAll builds a new list on each call, in grid order, so position 0 is
 * Settings and position 5 is Share; the tests tap and read tools by those positions.
 */
package com.valrolia.automaticramcleaner.bean;

import com.valrolia.automaticramcleaner.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One tool of the main screen's grid. MainActivity.onItemClick dispatches on the id.
 */
public class SheetItem {
    /**
     * Ids run from 1 to 6, one more than each item's position in getAll's list.
     */
    private int id;
    private String title;
    /**
     * A drawable resource id from R, not a Drawable object.
     */
    private int drawable;

    public SheetItem(int id, String title, int drawable) {
        this.id = id;
        this.title = title;
        this.drawable = drawable;
    }

    public static List<SheetItem> getAll() {
        List<SheetItem> items = new ArrayList<>();
        items.add(new SheetItem(1, "Settings", R.drawable.sheet_settings));
        items.add(new SheetItem(2, "RAM Info", R.drawable.sheet_info));
        items.add(new SheetItem(3, "Apps", R.drawable.sheet_apps));
        items.add(new SheetItem(4, "Flashlight", R.drawable.sheet_flashlight));
        items.add(new SheetItem(5, "Battery Saver", R.drawable.sheet_battery));
        items.add(new SheetItem(6, "Share", R.drawable.sheet_share));
        return items;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public int getDrawable() {
        return drawable;
    }
}
