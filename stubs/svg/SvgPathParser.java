// Stand-in for the SVG path-data parser the icon views use: the framework's PathParser does the work.
package svg;

import android.graphics.Path;

public final class SvgPathParser {
    private SvgPathParser() {}

    public static Path parse(String pathData) throws Exception {
        return android.util.PathParser.createPathFromPathData(pathData);
    }
}
