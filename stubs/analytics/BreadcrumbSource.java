// Stand-in for the Crashlytics BreadcrumbSource.
package analytics;

import reporting.BreadcrumbHandler;

public interface BreadcrumbSource {
    void registerBreadcrumbHandler(BreadcrumbHandler handler);
}
