package com.tellenor.dahab;

// Three name parts; the display name joins the second and third with a space.
public final class LabeledName {

    public final String first, middle, last;

    public LabeledName(String f, String m, String l) { first = f; middle = m; last = l; }

    /**
     * The first part is left out; a null part shows as the text null.
     */
    public String displayName() { return middle + " " + last; }

}
