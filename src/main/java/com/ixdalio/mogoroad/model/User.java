/*
 * Holds a login and six independent event permission flags, each read and written through plain
 * getters and setters with no validation. No constructor is declared, so a new instance has a null
 * login and every flag false until the setters run. toString renders the login and the permission
 * flags as a single line for logging.
 */
package com.ixdalio.mogoroad.model;

public class User {

    private String login;
    private boolean eventAllowed;
    private boolean eventDeleteAllowed;
    private boolean eventRepostAllowed;
    private boolean eventCreateAllowed;
    private boolean eventVoteAllowed;
    private boolean eventWriteAllowed;


    /**
     * Builds the text by plain concatenation, so a null login prints as login='null' rather than
     * failing.
     */
    public String toString() {
        return "User{" +
                "login='" + login + '\'' +
                ", eventAllowed=" + eventAllowed +
                ", eventDeleteAllowed=" + eventDeleteAllowed +
                ", eventRepostAllowed=" + eventRepostAllowed +
                ", eventCreateAllowed=" + eventCreateAllowed +
                ", eventWriteAllowed=" + eventWriteAllowed +
                '}';
    }

    /**
     * Returns null until setLogin has been called, because nothing else assigns the field.
     */
    public String getLogin() {

        return login;
    }

    public boolean isEventAllowed() {
        return eventAllowed;
    }

    public boolean isEventCreateAllowed() {
        return eventCreateAllowed;
    }

    public boolean isEventDeleteAllowed() {
        return eventDeleteAllowed;
    }

    public boolean isEventRepostAllowed() {
        return eventRepostAllowed;
    }

    public boolean isEventVoteAllowed() {
        return eventVoteAllowed;
    }

    public boolean isEventWriteAllowed() {
        return eventWriteAllowed;
    }

    /**
     * Each flag is stored on its own. Setting eventAllowed does not change any of the more
     * specific flags, and clearing it does not clear them.
     */
    public void setEventAllowed(boolean eventAllowed) {
        this.eventAllowed = eventAllowed;
    }

    public void setEventCreateAllowed(boolean eventCreateAllowed) {
        this.eventCreateAllowed = eventCreateAllowed;
    }

    public void setEventDeleteAllowed(boolean eventDeleteAllowed) {
        this.eventDeleteAllowed = eventDeleteAllowed;
    }

    public void setEventRepostAllowed(boolean eventRepostAllowed) {
        this.eventRepostAllowed = eventRepostAllowed;
    }

    public void setEventVoteAllowed(boolean eventVoteAllowed) {
        this.eventVoteAllowed = eventVoteAllowed;
    }

    public void setEventWriteAllowed(boolean eventWriteAllowed) {
        this.eventWriteAllowed = eventWriteAllowed;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
