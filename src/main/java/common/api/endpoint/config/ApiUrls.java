/*
 * Puts the current endpoint in front of a path, reading the endpoint again on every call, so a
 * newly stored school endpoint applies to the next URL.
 */
package common.api.endpoint.config;

import com.elnotec.eduwaredriver.core.AppContext;

/**
 * Driver API URLs: the chosen school's endpoint (EndpointConfig), or the default base before any
 * school is chosen, followed by the path.
 */
public class ApiUrls {
    static final String DEFAULT_BASE = "https://bus-tracking.example/apis/driver";

    public static String getUrl(String path) {
        // Needs AppContext.onCreate to have run; otherwise instance is null; the path is appended
        // exactly as given.
        return EndpointConfig.getEndpoint(AppContext.instance.context) + path;
    }
}
