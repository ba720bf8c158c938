/*
 * Pairs a LabColor with the name of the calibration batch that produced it. Every colour query and
 * conversion goes unchanged to the wrapped colour, so a BLC compares, converts and serialises just
 * as its Lab does; only getBatch adds anything.
 */
package com.welnemex.color;

import com.google.gson.JsonObject;

import java.util.Map;

/**
 * A batch name paired with a Lab colour; every colour operation is the Lab's.
 */
public class BLC implements BatchedLabColor {
    private final String batch;
    private final LabColor lab;

    public BLC(String batch, LabColor lab) {
        this.batch = batch;
        this.lab = lab;
    }

    // Accepts every layout Lab(JsonObject) does.
    public BLC(String batch, JsonObject lab) {
        this(batch, new Lab(lab));
    }

    @Override
    public String getBatch() {
        return batch;
    }

    @Override
    public double getL() {
        return lab.getL();
    }

    @Override
    public double getA() {
        return lab.getA();
    }

    @Override
    public double getB() {
        return lab.getB();
    }

    @Override
    public Illuminants getIlluminant() {
        return lab.getIlluminant();
    }

    @Override
    public Observer getObserverAngle() {
        return lab.getObserverAngle();
    }

    @Override
    public double compare(ColorDelta.Types type, LabColor color) {
        return lab.compare(type, color);
    }

    @Override
    public LabColor toLab(Illuminants illuminants) {
        // Returns the wrapped colour's own conversion rather than a BLC, so this batch name does
        // not travel with the result.
        return lab.toLab(illuminants);
    }

    @Override
    public Map<String, Object> toMap() {
        // The map comes from the wrapped colour, and the batch is not added to it.
        return lab.toMap();
    }

    @Override
    public int toColor() {
        return lab.toColor();
    }

    @Override
    public String toHex() {
        return lab.toHex();
    }
}
