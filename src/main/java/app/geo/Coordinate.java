package app.geo;

import java.math.BigDecimal;

/**
 * Holds a latitude and longitude pair, each converted from a double into a BigDecimal of the
 * double's decimal value (BigDecimal.valueOf) when constructed.
 */
public class Coordinate {

    private BigDecimal latitude;
    private BigDecimal longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = BigDecimal.valueOf(latitude);
        this.longitude = BigDecimal.valueOf(longitude);
    }

    public BigDecimal getLatitude() {
        return latitude;
    }

    public BigDecimal getLongitude() {
        return longitude;
    }
}
