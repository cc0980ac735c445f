/*
 * Checks the pure formatting helpers without Robolectric: commas grouping large numbers,
 * Arabic-Indic and Extended Arabic-Indic digits turned into ASCII digits with spaces kept, and
 * categories trimmed, lower-cased or mapped from an Arabic label to their key.
 */
package com.tellenor.dahab;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The number and category rules that lists and forms show. */
public class ToolkitTest {
    @Test
    public void numbersAreGroupedWithWesternDigits() {
        assertEquals("1,234,567", UiHelper.formatNumber(1234567));
        assertEquals("0933 123", UiHelper.toWesternDigits("٠٩٣٣ ۱۲۳"));
    }

    @Test
    public void categoriesMatchByKeyOrArabicLabelAndUnknownTypesAreLowerCased() {
        assertEquals("cafe", RewardsUtils.normalizeCategory(" Cafe "));
        assertEquals("pharmacy", RewardsUtils.normalizeCategory("صيدلية"));
        assertEquals("bakery", RewardsUtils.normalizeCategory("Bakery"));
    }
}
