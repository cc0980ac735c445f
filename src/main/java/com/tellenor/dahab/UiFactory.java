package com.tellenor.dahab;

/** The toolkit under the name that the merchant and field-desk screens use. */
public final class UiFactory extends UiHelper {
    /**
     * A private constructor: the toolkit is reached only through its static members.
     */
    private UiFactory() {}
}
