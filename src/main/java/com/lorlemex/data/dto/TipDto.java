/*
 * Mutable holder for one tip whose natural order is ascending id, so sorting a list of tips puts
 * them in id order.
 */
package com.lorlemex.data.dto;

/**
 * One tip of a credit report band: a title and HTML text. Tips sort by id.
 */
public class TipDto implements Comparable<TipDto> {
    private int id;
    private String title;
    private String text;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    @Override
    public int compareTo(TipDto another) {
        // Integer.compare avoids the overflow of subtraction: Integer.MIN_VALUE minus 1 would wrap
        // to a large positive number and invert the order.
        return Integer.compare(id, another.id);
    }
}
