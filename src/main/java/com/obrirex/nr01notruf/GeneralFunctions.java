package com.obrirex.nr01notruf;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Functions shared by the screens: the login reset and the tracker lists that the page hands over.
 */
public class GeneralFunctions {

    // the trackers the page sent last (ids) and their labels, index for index
    public static ArrayList<String> trackerArray = new ArrayList<>();
    public static ArrayList<String> trackerLabelArray = new ArrayList<>();

    // clears the login state and the user's fields; the app's other settings stay
    public static void resetLogin(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);
        prefs.edit()
                .putBoolean("LoggedIn", false)
                .remove("Username")
                .remove("UserID")
                .remove("Email")
                .remove("Name")
                .remove("Prename")
                .remove("Password")
                .commit();
    }

    // keeps the trackers and their labels for the tracker dialog; a missing label is empty
    public static void pushTrackers(Context context, String[] trackers, String[] trackers_names) {
        trackerArray = new ArrayList<>(Arrays.asList(trackers));
        trackerLabelArray = new ArrayList<>();
        for (int i = 0; i < trackers.length; i++) {
            String label = "";
            if (trackers_names != null && i < trackers_names.length && trackers_names[i] != null) {
                label = trackers_names[i];
            }
            trackerLabelArray.add(label);
        }
    }
}
