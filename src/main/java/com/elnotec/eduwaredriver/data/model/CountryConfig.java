/*
 * Plain holder of four public string fields, all null until they are set.
 */
package com.elnotec.eduwaredriver.data.model;

public class CountryConfig {
    public String color, defaultLanguage, logo, logo2;
}
