package shared.app.core.format;

import com.galnomex.solarweblive.common.DisplayEnums;

import java.text.NumberFormat;

import app.state.AppState;

//######################################################################################################################
//# ValueFormatter
// Value texts of the PV system pages: the number in the default locale, one space, the unit. Power and
// energy step up by thousands (W, kW, MW; Wh, kWh, MWh, GWh); CO2 follows AppState.getUnitSystem (kg and t,
// or lbs and short tons).
public class ValueFormatter {

    private static final String[] POWER_UNITS = {"W", "kW", "MW"};
    private static final String[] ENERGY_UNITS = {"Wh", "kWh", "MWh", "GWh"};
    private static final double LBS_PER_KG = 2.20462;
    /**
     * A short ton is 2000 lbs.
     */
    private static final double LBS_PER_TON = 2000;
    // CO2 one tree binds in a year, in kg.
    private static final double CO2_PER_TREE = 22;

    /**
     * Created on first call to getInstance.
     */
    private static ValueFormatter instance;


    //######################################################################################################################
    //# Public
    public static ValueFormatter getInstance() {
        if (instance == null) {
            instance = new ValueFormatter();
        }
        return instance;
    }

    public String getEmptyPower() {
        return "--- " + POWER_UNITS[0];
    }

    public String getEmptyEnergy() {
        // The empty energy text shows kWh, not Wh.
        return "--- " + ENERGY_UNITS[1];
    }

    public String formatPower(double watts) {
        return scaled(watts, POWER_UNITS);
    }

    public String formatEnergy(double wattHours) {
        return scaled(wattHours, ENERGY_UNITS);
    }

    public String formatCo2(double kg) {
        if (AppState.getInstance().getUnitSystem() == DisplayEnums.UnitSystem.IMPERIAL) {
            double lbs = kg * LBS_PER_KG;
            // Below one ton the text is whole pounds. For example, 1000 kg is 2204.62 lbs, shown
            // as "1.10 tons" in an English locale.
            return lbs < LBS_PER_TON ? number(lbs, 0) + " lbs" : number(lbs / LBS_PER_TON, 2) + " tons";
        }
        // For example, 1500 kg shows as "1.50 t" in an English locale.
        return kg < 1000 ? number(kg, 0) + " kg" : number(kg / 1000, 2) + " t";
    }

    public String formatCurrency(double value, String symbol) {
        return symbol + " " + number(value, 2);
    }

    public String formatTrees(double co2) {
        // Only whole trees count, rounded down. For example, 100 kg / 22 gives 4.
        return number(Math.floor(co2 / CO2_PER_TREE), 0);
    }


    //######################################################################################################################
    //# Private
    // The first unit with fewer than 1000 of it; whole numbers in the base unit, two decimals above it.
    private String scaled(double value, String[] units) {
        int unit = 0;
        // The loop stops at the last unit, so larger values stay in it: 5e9 W shows as "5,000.00
        // MW". Negative values scale by their magnitude.
        while (Math.abs(value) >= 1000 && unit < units.length - 1) {
            value /= 1000;
            unit++;
        }
        // For example, 1234 W shows as "1.23 kW" and 999 W as "999 W". Separators follow the
        // default locale.
        return number(value, unit == 0 ? 0 : 2) + " " + units[unit];
    }

    private String number(double value, int decimals) {
        // A new formatter on each call picks up the default locale as it is at that moment.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        return format.format(value);
    }
}
