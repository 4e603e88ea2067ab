/*
 * One shared formatter that gives yyyyMMdd_HHmmss timestamps in the default locale and time zone.
 */
package com.pelvavio.splitcam;

import java.text.SimpleDateFormat;

public class TimestampFormat {

    static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
}
