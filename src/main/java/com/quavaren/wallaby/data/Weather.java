/*
 * Parses one weather response into final fields, deriving Celsius from the Fahrenheit reading.
 */
package com.quavaren.wallaby.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Current conditions from the weather API's answer (weather_api_endpoint_format asks for
 * imperial units): {"name": city, "main": {"temp": degrees F}, "weather": [{"icon", "description"}]}.
 */
public class Weather {
    public final String icon;
    public final String description;
    public final String city;
    /**
     * Degrees Fahrenheit and Celsius, rounded to whole degrees.
     */
    public final int temperature;
    public final int celsius;

    public Weather(JSONObject json) throws JSONException {
        // An empty "weather" array, or a missing "main", "temp", "icon" or "name", throws
        // JSONException; a missing description becomes "".
        JSONObject conditions = json.getJSONArray("weather").getJSONObject(0);
        icon = conditions.getString("icon");
        description = conditions.optString("description");
        city = json.getString("name");
        double fahrenheit = json.getJSONObject("main").getDouble("temp");
        temperature = (int) Math.round(fahrenheit);
        // Example: 71.6 °F rounds to 72, and (71.6 - 32) * 5 / 9 = 22.0 gives 22. Both values are
        // rounded from the raw reading, not from each other.
        celsius = (int) Math.round((fahrenheit - 32) * 5 / 9);
    }
}
