package com.almero.app.lbs.platform.parser;

/**
 * Stand-in for the maker's premier geocoder parser: its result arrays stay empty, as the premier
 * geocoder refuses every request here.
 */
public class LbsParser {
    public static String[] mAddr = new String[0];
    public static double[] mLat = new double[0];
    public static double[] mLng = new double[0];
}
