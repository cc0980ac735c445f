package com.tellenor.dahab;

/** The toolkit under the name that {@code import static com.tellenor.dahab.Ui.*} reaches. */
public final class Ui extends UiHelper {
    /**
     * A private constructor: the toolkit is reached only through its static members.
     */
    private Ui() {}
}
