package com.ixdalio.mogoroad.model;

/**
 * Un vote est composé d'un login, d'un identifiant d'événement,
 * d'une valeur et d'un indicateur de suppression.
 */
public class Vote {

    private String login;
    private int eventId;
    private int value;
    private boolean delete;

    public boolean getDelete() {
        return delete;
    }

    public int getEventId() {
        return eventId;
    }

    public String getLogin() {
        return login;
    }

    public int getValue() {
        return value;
    }


    public void setDelete(boolean delete) {
        this.delete = delete;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setValue(int value) {
        this.value = value;
    }
}
