/*
 * Immutable pair of a reference string and an endpoint string, both fixed at construction and
 * exposed through getters.
 */
package com.elnotec.eduwaredriver.data.model;

public class School {
    private final String reference, endpoint;

    public School(String reference, String endpoint) {
        this.reference = reference;
        this.endpoint = endpoint;
    }

    public String getReference() {
        return reference;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
