/*
 * Holds an event id and a list of unavailable exports. The element type is left open as List<?>,
 * so readers must cast elements themselves.
 */
package cn.callebex.n2ping.bean;

import java.util.List;

public class UnavailableExports {
    private int event_id;
    private List<?> unavailable_exports;

    public int getEvent_id() {
        return event_id;
    }

    public List<?> getUnavailable_exports() {
        return unavailable_exports;
    }

    public void setEvent_id(int event_id) {
        this.event_id = event_id;
    }

    public void setUnavailable_exports(List<?> unavailable_exports) {
        this.unavailable_exports = unavailable_exports;
    }
}
