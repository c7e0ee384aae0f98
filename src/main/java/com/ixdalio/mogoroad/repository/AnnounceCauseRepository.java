/*
 * Supplies the list of announce causes for an event type. The public getter delegates to
 * getTestCauses, which builds sixteen fixed entries in memory with no network access. The event
 * type is stamped unchanged on every entry, so the labels and their order are identical for any
 * type.
 */
package com.ixdalio.mogoroad.repository;

import com.ixdalio.mogoroad.model.AnnounceCause;

import java.util.ArrayList;
import java.util.List;

public class AnnounceCauseRepository {

    static private final int validityMs = 1000 * 60 * 60; // 1 heure

    List<AnnounceCause> causes;


    /**
     * Each call returns a freshly built list, so a caller may modify it without affecting later
     * calls.
     */
    public List<AnnounceCause> getAnnounceCauses(int eventType) {
        return getTestCauses(eventType);
    }

    public List<AnnounceCause> getTestCauses(int eventType) {
        // The first constructor argument runs from 0 to 15 in insertion order, so it equals the
        // entry's index in the returned list. For example, get(9) carries 9 and the label
        // accident.
        List<AnnounceCause> result = new ArrayList<AnnounceCause>();
        result.add(new AnnounceCause(0, eventType, "bouchon"));
        result.add(new AnnounceCause(1, eventType, "trafic en accourdéon"));
        result.add(new AnnounceCause(2, eventType, "surcharge de trafic"));
        result.add(new AnnounceCause(3, eventType, "trafic alterné"));
        result.add(new AnnounceCause(4, eventType, "chaussée réduite à une voie"));
        result.add(new AnnounceCause(5, eventType, "trafic bidirectionnel"));
        result.add(new AnnounceCause(6, eventType, "feux de signalisation"));
        result.add(new AnnounceCause(7, eventType, "perturbations"));
        result.add(new AnnounceCause(8, eventType, "perturbations dans les 2 sens"));
        result.add(new AnnounceCause(9, eventType, "accident"));
        result.add(new AnnounceCause(10, eventType, "entrée d'autoroute fermée"));
        result.add(new AnnounceCause(11, eventType, "sortie d'autoroute fermée"));
        result.add(new AnnounceCause(12, eventType, "autoroute fermée"));
        result.add(new AnnounceCause(13, eventType, "déviation en place"));
        result.add(new AnnounceCause(14, eventType, "objet sur la chaussée"));
        result.add(new AnnounceCause(15, eventType, "véhicule à contresens"));

        return result;
    }

    private List<AnnounceCause> fetchAnnounceCauses() {
        return null;
    }


}
