/*
 * Holds one quiz participant read from a JSON object. Each field is set only when its key is
 * present, so a missing key leaves null, or 0 for points. A present but non-numeric points value
 * raises JSONException.
 */
package com.dralara.arpera.quiz;

import org.json.JSONException;
import org.json.JSONObject;

public class Player {
    String id;
    String name;
    String id_image;
    int points;
    String location;

    public Player(JSONObject jso) throws JSONException {
        if (jso.has("id")) {
            this.id = jso.getString("id");
        }
        if (jso.has("name")) {
            this.name = jso.getString("name");
        }
        if (jso.has("id_image")) {
            this.id_image = jso.getString("id_image");
        }
        if (jso.has("points")) {
            this.points = jso.getInt("points");
        }
        if (jso.has("location")) {
            this.location = jso.getString("location");
        }
    }
}
