/*
 * Serializable student record with string address and coordinate fields and integer priority and
 * status fields.
 */
package com.elnotec.eduwaredriver.data.model;

import java.io.Serializable;

public class Student implements Serializable {
    public String id, name, grade, photo, latitude, longitude, city, street, building, details;
    public int priority, status;
}
