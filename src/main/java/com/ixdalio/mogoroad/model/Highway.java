/*
 * Holds a highway identifier and name with its ordered list of sections. getCities joins the
 * section labels into one route string, walking the list forward or backward and using each
 * section's direction-aware labels.
 */
package com.ixdalio.mogoroad.model;

import java.util.ArrayList;
import java.util.List;

public class Highway {

    private String identifier;
    private String name;

    private final List<HighwaySection> sections = new ArrayList<>();

    public Highway() {
    }

    public void addSection(HighwaySection section) {
        sections.add(section);
    }

    /**
     * Joins the labels as a chain, writing each shared boundary once and marking a gap with " | "
     * where a section's start differs from the previous section's end. Example: A-B, B-C, D-E
     * gives "A - B - C | D - E". With no sections the result is " - null".
     */
    public String getCities(boolean reverse) {
        StringBuilder buf = new StringBuilder();
        String lastEndLabel = null;
        for (int i = 0; i < sections.size(); i++) {

            HighwaySection section;
            if (reverse) {
                // In reverse, sections are walked from last to first, and each one's start and end
                // labels are swapped by the reverse flag.
                section = sections.get(sections.size() - i - 1);
            } else {
                section = sections.get(i);
            }

            if (lastEndLabel == null) {
                // The first section starts a new buffer with its start label.
                buf = new StringBuilder(section.getStartLabel(reverse));
            } else {
                if (section.getStartLabel(reverse).equals(lastEndLabel)) {
                    buf.append(" - ").append(section.getStartLabel(reverse));
                } else {
                    buf.append(" - ").append(lastEndLabel).append(" | ").append(section.getStartLabel(reverse));
                }
            }

            lastEndLabel = section.getEndLabel(reverse);
        }
        buf.append(" - ").append(lastEndLabel);
        return buf.toString();
    }

    @Override
    public String toString() {
        return "Highway{" +
                "identifier='" + identifier + '\'' +
                ", name='" + name + '\'' +
                ", cities='" + getCities(false) + '\'' +
                '}';
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getName() {
        return name;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public void setName(String name) {
        this.name = name;
    }


}
