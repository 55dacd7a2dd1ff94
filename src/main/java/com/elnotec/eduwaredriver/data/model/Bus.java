/*
 * Serializable bus record, carried inside a Trajectory when it is passed between activities in
 * intents.
 */
package com.elnotec.eduwaredriver.data.model;

import java.io.Serializable;

public class Bus implements Serializable {
    public String id, name, type;
    public int number;
}
