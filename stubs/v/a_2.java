// Stand-in for a compiler string helper: appends both parts and returns the text.
package v;

public final class a_2 {
    private a_2() {
    }

    public static String appendAndBuild(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
