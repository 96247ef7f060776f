package app.geo;

import java.math.BigDecimal;

/**
 * Holds a latitude and longitude pair, each converted from a double into a BigDecimal when
 * constructed.
 */
public class Coordinate {

    private BigDecimal latitude;
    private BigDecimal longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = new BigDecimal(latitude);
        this.longitude = new BigDecimal(longitude);
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }
}
