/*
 * Holds one highway section, with raw start and end values and separate display labels. The
 * reverse-aware getters swap the start and end labels so that callers can walk a highway in either
 * direction.
 */
package com.ixdalio.mogoroad.model;

import android.util.Log;

public class HighwaySection {

    private int id;
    private String highway;
    private String start;
    private String end;

    private String startLabel;
    private String endLabel;

    public HighwaySection() {
    }

    /**
     * Logs the call, then joins the labels with " - ", putting the end label first when reverse is
     * true; a label that was never set appears as "null".
     */
    public String getLabel(boolean reverse) {
        Log.d("IDMOBILE", "HighwaySection.getLabel: reverse=" + reverse + " this=" + this);
        if (reverse) {
            return endLabel + " - " + startLabel;
        }
        return startLabel + " - " + endLabel;
    }

    @Override
    public String toString() {
        return "HighwaySection{" +
                "id=" + id +
                ", highway='" + highway + '\'' +
                ", start='" + start + '\'' +
                ", end='" + end + '\'' +
                ", startLabel='" + startLabel + '\'' +
                ", endLabel='" + endLabel + '\'' +
                '}';
    }

    public String getEnd() {
        return end;
    }

    public String getEndLabel() {
        return endLabel;
    }

    /**
     * With reverse true this returns the start label, because travelling backward ends where the
     * section starts.
     */
    public String getEndLabel(boolean reverse) {
        if (reverse) {
            return startLabel;
        }
        return endLabel;
    }

    public String getHighway() {
        return highway;
    }

    public int getId() {
        return id;
    }

    public String getStart() {
        return start;
    }

    public String getStartLabel() {
        return startLabel;
    }

    /**
     * The mirror of getEndLabel(boolean): reverse gives the end label.
     */
    public String getStartLabel(boolean reverse) {
        if (reverse) {
            return endLabel;
        }
        return startLabel;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setEndLabel(String endLabel) {
        this.endLabel = endLabel;
    }

    public void setHighway(String highway) {
        this.highway = highway;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setStartLabel(String startLabel) {
        this.startLabel = startLabel;
    }
}
