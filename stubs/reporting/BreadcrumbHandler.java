// Stand-in for the Crashlytics breadcrumb handler: the core its breadcrumbs are logged to.
package reporting;

import S0.u_2;

public final class BreadcrumbHandler {
    public final u_2 core;

    public BreadcrumbHandler(u_2 core) {
        this.core = core;
    }
}
