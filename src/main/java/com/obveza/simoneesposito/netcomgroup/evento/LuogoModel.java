/*
 * Mutable record for one event place: an id, a label, a description, a latitude and longitude pair
 * and an int typology code. It is filled through setters after the no-argument constructor and
 * read back through matching getters.
 */
package com.obveza.simoneesposito.netcomgroup.evento;

/**
 * un luogo dell'evento letto da res/raw/luoghi_evento_obveza.xml.
 * typology: 0 Obveza, 1 punti di riferimento, 2 boutique, 3 parcheggi.
 */
public class LuogoModel {

    /**
     * A boxed Long, so it stays null until setId is called, while the primitive fields start at
     * zero.
     */
    private Long id;
    private String label;
    private String description;
    private double latitude;
    private double longitude;
    private int typology;

    public LuogoModel() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public int getTypology() {
        return typology;
    }

    public void setTypology(int typology) {
        this.typology = typology;
    }
}
