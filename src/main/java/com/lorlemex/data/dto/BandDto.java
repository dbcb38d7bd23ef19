/*
 * Describes one band of a scored section: an id, a title, integer start and end values, two
 * colors, the owning section's name and a list of tips. Bands sort by id and print as indented
 * JSON.
 */
package com.lorlemex.data.dto;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BandDto implements Comparable<BandDto> {
    private int id;
    private String title;
    private int startValue;
    private int endValue;
    private String color;
    private String colorMuted;
    private String sectionName;
    private List<TipDto> tips = new ArrayList<TipDto>();

    @Override
    public String toString() {

        String s = null;
        JSONObject obj = new JSONObject();
        try {
            obj.put("id", this.id);
            obj.put("title", this.title);
            obj.put("startValue", this.startValue);
            obj.put("endValue", this.endValue);
            obj.put("color", this.color);
            // Tips go in as the list's own toString text, so the output shows them as one quoted
            // string, not a nested JSON array.
            obj.put("tips", this.tips.toString());
            obj.put("sectionName", this.sectionName);

            // Indents by 2 spaces per level. If formatting throws JSONException, the catch falls
            // back to the compact one-line form of the same object.
            s = obj.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
            s = obj.toString();
        }

        return s;
    }

    public BandDto() {
        super();
    }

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

    public void setStartValue(int val) {
        this.startValue = val;
    }

    public int getStartValue() {
        return startValue;
    }

    public void setEndValue(int val) {
        this.endValue = val;
    }

    public int getEndValue() {
        return endValue;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void setColorMuted(String color) {
        this.colorMuted = color;
    }

    public String getColorMuted() {
        return colorMuted;
    }

    public void setTips(List<TipDto> tips) {
        this.tips = tips;
    }

    public List<TipDto> getTips() {
        return tips;
    }

    public void setSectionName(String sectionName) {
        this.sectionName = sectionName;
    }

    public String getSectionName() {
        return sectionName;
    }

    @Override
    public int compareTo(BandDto another) {
        // Orders bands by ascending id. For ids 3 and 7 the result is -4, so band 3 sorts first.
        return getId() - another.getId();
    }
}
