/*
 * A mutable generic pair of a value and a message, read and written through plain getters and
 * setters; both fields start as null.
 */
package com.elnotec.eduwaredriver.data.api.result;

/**
 * A value with the message that goes with it.
 */
public class ApiResult<T> {
    private T value;
    private String message;

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
