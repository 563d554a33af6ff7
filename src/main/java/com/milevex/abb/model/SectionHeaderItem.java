/*
 * A text row in the list; SearchAdapter shows text unchanged.
 */
package com.milevex.abb.model;

public class SectionHeaderItem implements MediaEntry {

    public String text;

    public SectionHeaderItem(String text) {
        this.text = text;
    }
}
