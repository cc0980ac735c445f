// Stand-in for a compiler switch map: the 1-based enum constant number to its ordinal.
package enums;

public final class EnumOrdinals {
    private EnumOrdinals() {
    }

    public static int ordinal(int constant) {
        return constant - 1;
    }
}
