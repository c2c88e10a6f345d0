/*
 * Maps a reply whose data object is keyed by string. Each entry holds a localized app name,
 * localized category names and an icon, and an integer status sits beside data. AppName has one
 * string per language key, so each key present in the JSON fills the field of the same name.
 */
package com.zendavel.qdk.qtshttp.system.v2.jsonTypeRef.nc.api;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

import java.util.HashMap;
import java.util.Map;

import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.ANY;
import static com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility.NONE;

@JsonAutoDetect(
        fieldVisibility = ANY,
        getterVisibility = NONE,
        setterVisibility = NONE )
public class qm_app_name {

    /**
     * This map starts empty, and so does categories, so both stay non-null when the reply leaves
     * them out.
     */
    public Map<String, Data> data = new HashMap<>();

    @JsonAutoDetect(
            fieldVisibility = ANY)
    public static class Data{
        public Map<String, AppName> categories = new HashMap<>();
        public AppName app_name;
        /**
         * Declared as Object, so Jackson stores whatever JSON shape arrives, such as a map, a list
         * or a string.
         */
        public Object icon;
    }

    @JsonAutoDetect(
            fieldVisibility = ANY)
    public static class AppName{
        public  String CZE;
        public  String DAN;
        public  String DUT;
        public  String ENG;
        public  String ESM;
        public  String FIN;
        public  String FRE;
        public  String GER;
        public  String GRK;
        public  String HUN;
        public  String ITA;
        public  String JPN;
        public  String KOR;
        public  String NOR;
        public  String POL;
        public  String POR;
        public  String ROM;
        public  String RUS;
        public  String SCH;
        public  String SPA;
        public  String SWE;
        public  String TCH;
        public  String THA;
        public  String TUR;
    }
    public int status;

}
