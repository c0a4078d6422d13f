package com.zalmerel.hiroyuki2.radiko.data;

import com.zalmerel.hiroyuki2.radiko.Logger;
import com.zalmerel.hiroyuki2.radiko.Util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Program list for one station.
 */
public class PrgDataWrapper extends MetaDataWrapper implements Serializable {

    private List<PrgData> programs = new ArrayList<>();
    private String stationId;

    public PrgDataWrapper(List<PrgData> programs) {
        this.programs = programs;
    }

    /**
     * The station id comes from the element's id attribute. A prog element that fails to parse is
     * logged and left out of the list.
     */
    public PrgDataWrapper(Element e) {
        stationId = e.getAttribute("id");
        NodeList nodeList = e.getElementsByTagName("prog");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element ee = (Element) nodeList.item(i);
            PrgData data = null;
            try {
                data = new PrgData(ee, stationId);
            } catch (Throwable t) {
                Logger.logThrowable(t);
            }
            if (data != null) programs.add(data);
        }
    }

    /**
     * Same as above, but the station id comes from the caller.
     */
    public PrgDataWrapper(Element e, String stationId_) {
        stationId = stationId_;
        NodeList nodeList = e.getElementsByTagName("prog");
        for (int i = 0; i < nodeList.getLength(); i++) {
            Element ee = (Element) nodeList.item(i);
            PrgData data = null;
            try {
                data = new PrgData(ee, stationId_);
            } catch (Throwable t) {
                Logger.logThrowable(t);
            }
            if (data != null) programs.add(data);
        }
    }

    public List<PrgData> getPrograms() {
        return programs;
    }

    public static String getLogoUrl(String stationId) {
        return Util.RADIKO_URL + "/station/logo/" + stationId + "/logo_medium.png";
    }

    /**
     * Returns the index whose ftl is closest to currentTime. A program wins only if it is closer
     * than abs(500 - currentTime), and ties keep the earlier index. With no winner, or an empty
     * list, the result is 0. For example, with currentTime 1230 and starts 1200 and 1300, the
     * distances are 30 and 70, so 1200 is chosen.
     */
    public int findNearestIndex(int currentTime) {
        int time = Math.abs(500 - currentTime);
        int pos = 0;
        for (int i = 0; i < programs.size(); i++) {
            int timestamp = Math.abs(currentTime - Integer.parseInt(programs.get(i).readStartTimeLocal()));

            if (time > timestamp) {
                pos = i;
                time = timestamp;
            }
        }
        return pos;
    }
}
