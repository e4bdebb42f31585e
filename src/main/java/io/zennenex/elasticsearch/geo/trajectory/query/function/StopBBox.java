/*
 * Holds a bounding box together with a trajectory ID, a set of ship IDs and a list of nested
 * StopBBox entries, all exposed through plain getters and setters. The collections start empty.
 * The getters return the held instances themselves, so a caller that adds to them changes this
 * object. The setters replace the references without copying.
 */
package io.zennenex.elasticsearch.geo.trajectory.query.function;

import io.zennenex.lucene.geo.index.common.BBox;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.elasticsearch.common.logging.Loggers;

public class StopBBox {

    private static final Logger log = Loggers.getLogger(StopBBox.class);

    private BBox bbox;
    private String trajectoryID;
    private HashSet<String> shipsID = new HashSet<>();
    private List<StopBBox> personalStops = new ArrayList<>();

    public StopBBox() {

    }

    /**
     * Sets only the box; the trajectory ID stays null and the collections stay empty.
     */
    public StopBBox(BBox box) {
        bbox = box;
    }

    public BBox getBbox() {
        return bbox;
    }

    public void setBbox(BBox bbox) {
        this.bbox = bbox;
    }

    public String getTrajectoryID() {
        return trajectoryID;
    }

    public void setTrajectoryID(String trajectoryID) {
        this.trajectoryID = trajectoryID;
    }

    public HashSet<String> getShipsID() {
        return shipsID;
    }

    public void setShipsID(HashSet<String> shipsID) {
        this.shipsID = shipsID;
    }

    public List<StopBBox> getPersonalStops() {
        return personalStops;
    }

    public void setPersonalStops(List<StopBBox> personalStops) {
        this.personalStops = personalStops;
    }
}
