/*
 * Plain holder for a split's orientation, value and blend, which start as horizontal, 50 and 0.
 */
package com.pelvavio.splitcam;

public class SplitSettings {

    static final int VERTICAL = 1;
    static final int HORIZONTAL = 0;

    static final int DEFAULT_VALUE = 50;

    int mOri = HORIZONTAL;
    int mValue = DEFAULT_VALUE;
    int mBlend = 0;

    SplitSettings() {}
}
