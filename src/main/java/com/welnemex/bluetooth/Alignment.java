/*
 * Stores one batch's alignment JSON in Realm as raw text, keyed by the source batch. Gson parses
 * it on first use into a cached JsonObject that Realm doesn't persist. getPriorities builds the
 * signature sorting order from the JSON "priorities" array and appends the source batch at the
 * end.
 */
package com.welnemex.bluetooth;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;

/**
 * Alignment model
 */
@RealmClass(name = "__AlignmentUnifications")
public class Alignment extends RealmObject {
    // instance fields
    @PrimaryKey
    private String sourceBatch;
    private String data;

    @Ignore
    private JsonObject alignment;

    /** Required by Realm */
    public Alignment() {
    }

    Alignment(String sourceBatch, JsonObject data) {
        this.data = data.toString();
        this.sourceBatch = sourceBatch;
    }

    /**
     * Both getters parse into the same ignored field and only while it is null, so a loaded object
     * is normally parsed once.
     */
    JsonObject getAlignment() {
        if (alignment == null) {
            Gson gson = new Gson();
            alignment = gson.fromJson(data, JsonObject.class);
        }
        return alignment;
    }

    String[] getPriorities() {
        if (alignment == null) {
            Gson gson = new Gson();
            alignment = gson.fromJson(data, JsonObject.class);
        }

        // get signature sorting priorities
        JsonArray prioritiesArray = alignment.getAsJsonArray("priorities");
        // One extra slot holds the source batch: priorities ["A","B"] with source batch "C" give
        // ["A","B","C"].
        String [] priorities = new String[prioritiesArray.size() + 1];
        int i = 0;
        for (JsonElement e : prioritiesArray) {
            priorities[i++] = e.getAsString();
        }

        // add the source batch last in list
        priorities[priorities.length - 1] = sourceBatch;

        // return result
        return priorities;
    }
}
