package model;

/** A business category: the key stored with a business or visit, and its Arabic label. */
public final class CategoryEntry {
    public final String key, label;

    /**
     * Neither value is checked; null or empty is stored as given.
     */
    public CategoryEntry(String key, String label) {
        this.key = key;
        this.label = label;
    }
}
