// Stand-in for the androidx PathParser entry PathIconDrawable calls; same parser as svg.SvgPathParser.
package m0;

import android.graphics.Path;

public final class b_2 {
    private b_2() {
    }

    public static Path c(String pathData) throws Exception {
        return svg.SvgPathParser.parse(pathData);
    }
}
