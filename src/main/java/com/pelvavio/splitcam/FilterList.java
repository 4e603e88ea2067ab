/*
 * Holds the fixed, ordered catalog of 25 image filters, each a display label and a thumbnail
 * drawable, built once when the class loads. No id is stored, so a filter is known only by its
 * position in the list, with "No Filter" at index 0; inserting, removing or reordering entries
 * shifts every later index.
 */
package com.pelvavio.splitcam;

import java.util.ArrayList;
import java.util.List;

public class FilterList {

    public static class Filter {
        String label;
        int thumbRes;
        Filter(String label, int thumbRes) {
            this.label = label;
            this.thumbRes = thumbRes;
        }
    }

    /**
     * Static and mutable, so any code that adds to it or removes from it changes the catalog for
     * the whole process.
     */
    static List<Filter> filters = new ArrayList<Filter>();
    static {
        // Must stay first so that index 0 remains the "No Filter" entry.
        filters.add(new Filter("No Filter", R.drawable.thumb_none));
        filters.add(new Filter("June", R.drawable.thumb_june));

        filters.add(new Filter("Canyon", R.drawable.thumb_canyon));
        filters.add(new Filter("Rapids", R.drawable.thumb_rapids));
        filters.add(new Filter("Beach", R.drawable.thumb_beach));
        filters.add(new Filter("Peak", R.drawable.thumb_peak));
        filters.add(new Filter("Windmill", R.drawable.thumb_windmill));
        filters.add(new Filter("Fall", R.drawable.thumb_fall));
        filters.add(new Filter("Placid", R.drawable.thumb_placid));
        filters.add(new Filter("Desert", R.drawable.thumb_desert));

        filters.add(new Filter("Forest", R.drawable.thumb_forest));
        filters.add(new Filter("Den", R.drawable.thumb_den));
        filters.add(new Filter("Lake", R.drawable.thumb_lake));
        filters.add(new Filter("Breeze", R.drawable.thumb_breeze));
        filters.add(new Filter("Terrace", R.drawable.thumb_terrace));
        filters.add(new Filter("Limelight", R.drawable.thumb_limelight));
        filters.add(new Filter("Trek", R.drawable.thumb_trek));
        filters.add(new Filter("Boardwalk", R.drawable.thumb_boardwalk));
        filters.add(new Filter("Pathway", R.drawable.thumb_pathway));
        filters.add(new Filter("Noon", R.drawable.thumb_noon));

        filters.add(new Filter("September", R.drawable.thumb_sep));
        filters.add(new Filter("Heatwave", R.drawable.thumb_heatwave));
        filters.add(new Filter("Prairie", R.drawable.thumb_prairie));
        filters.add(new Filter("Trail", R.drawable.thumb_trail));
        filters.add(new Filter("Riverside", R.drawable.thumb_riverside));
    }
}
