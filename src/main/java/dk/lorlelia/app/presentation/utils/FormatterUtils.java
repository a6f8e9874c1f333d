/*
 * Formats a double with the default locale's number pattern but always uses '.' to group thousands
 * and ',' as the decimal mark, so 1234.5 gives "1.234,5".
 */
package dk.lorlelia.app.presentation.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;

public class FormatterUtils {

    public static String formatDecimal(double value) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        DecimalFormatSymbols symbols = df.getDecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');
        df.setDecimalFormatSymbols(symbols);
        return df.format(value);
    }
}
