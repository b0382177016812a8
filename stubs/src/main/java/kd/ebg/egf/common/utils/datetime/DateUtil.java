/* Stands in for the host platform: date formatting (yyyyMMdd). */
package kd.ebg.egf.common.utils.datetime;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {
    public static String formatDate(Date date) {
        return new SimpleDateFormat("yyyyMMdd").format(date);
    }
}
