/*
 * Serializable trip record; Home passes it to the trip screens and decides what to open from its
 * type and status.
 */
package com.elnotec.eduwaredriver.data.model;

import java.io.Serializable;

public class Trajectory implements Serializable {
    public String id, name, type;
    public int status;
    public boolean active;
    public Bus bus;
}
