package shared.app.core.format;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

/** ValueFormatter's rules: units step up by thousands, CO2 follows the locale's unit system. */
public class ValueFormatterTest {

    /**
     * JUnit makes a new instance for each test, so this holds the default that test started with,
     * and restoreLocale puts it back so later tests don't see the locales set here.
     */
    private final Locale saved = Locale.getDefault();
    private final ValueFormatter f = ValueFormatter.getInstance();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void powerAndEnergyStepUpByThousandsWithTwoDecimalsAboveTheBaseUnit() {
        Locale.setDefault(Locale.UK);
        assertEquals("999 W", f.formatPower(999));
        assertEquals("1.00 kW", f.formatPower(1000));
        assertEquals("24.50 MW", f.formatPower(24500000));
        assertEquals("0 Wh", f.formatEnergy(0));
        assertEquals("12.35 kWh", f.formatEnergy(12346));
        assertEquals("3.40 MWh", f.formatEnergy(3400000));
        // GWh is the largest unit: larger values stay in it.
        assertEquals("2,500.00 GWh", f.formatEnergy(2.5e12));
        // The number follows the locale, the unit stays one space apart for the page to split.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("1,50 kW", f.formatPower(1500));
    }

    @Test
    public void co2IsMetricOrImperialByTheLocalesCountry() {
        Locale.setDefault(Locale.UK);
        assertEquals("999 kg", f.formatCo2(999));
        assertEquals("2.50 t", f.formatCo2(2500));
        Locale.setDefault(Locale.US);
        // 100 kg is about 220.5 lbs, shown as a whole number; 1000 kg is about 2205 lbs.
        assertEquals("220 lbs", f.formatCo2(100));
        // 2000 lbs make a short ton.
        assertEquals("1.10 tons", f.formatCo2(1000));
    }

    @Test
    public void currencyHasTwoDecimalsAndTreesCountWholeTrees() {
        Locale.setDefault(Locale.UK);
        assertEquals("€ 1,234.50", f.formatCurrency(1234.5, "€"));
        // 21.9 gives 0, so part trees are cut off, not rounded up.
        assertEquals("0", f.formatTrees(21.9));
        assertEquals("45", f.formatTrees(1000));
    }
}
