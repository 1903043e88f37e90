/*
 * Holds a parsed geocoding reply: a status string and an array of results, each with a formatted
 * address, types, address components and a geometry made of a location point and bounding boxes.
 * Field names follow the reply's snake_case keys, and all coordinates are kept as strings.
 */
package com.almero.app.safetymode;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class GoogleGeocodeResult {
    private Results[] results;

    private String status;

    public String getStatus() {
        return status;
    }

    public List<Results> getResults() {
        // Returns a modifiable LinkedList copy, so callers can add or remove without touching the
        // array; a null results array makes Arrays.asList throw.
        return new LinkedList<Results>(Arrays.asList(results));
    }

    /**
     * These inner classes are not static, so each instance is tied to an enclosing
     * GoogleGeocodeResult.
     */
    public class Results{
        private String formatted_address;
        private Geometry geometry;
        private String[] types;
        private Address_component[] address_components;

        public String getFormatted_address() {
            return formatted_address;
        }

        public Geometry getGeometry() {
            return geometry;
        }

        public String[] getTypes() {
            return types;
        }

        public List<Address_component> getAddress_components() {
            // Unlike getResults, this is a fixed-size view over the array: set writes through,
            // while add and remove throw.
            return Arrays.asList(address_components);
        }
    }

    public class Address_component {
        public String long_name;
        public String short_name;
        public String[] types;
    }

    public class Geometry {
        public Bounds bounds;
        public String location_type;
        public Location location;
        public Bounds viewport;
    }

    public class Bounds {
        public Location northeast;
        public Location southwest;
    }

    public class Location {
        public String lat;
        public String lng;
    }
}
