package com.obrirex.nr01notruf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * Web App Interface class
 * Functions to bind "callable" methods from WebView JavaScript to native Android functionality.
 */
//web app interface for native android callbacks (e.g. calling toast).
public class WebAppInterface {

    //variable for the context
    Context mContext;

    //function for the context reference
    WebAppInterface(Context c) {
        // The context is kept for the whole life of this object. Every method opens the same
        // private "Nr01Notruf01_Prefs" file from it, so all values and flags here share one
        // preferences file.
        mContext = c;
    }
    //function for show toast messages directly in the app (also messages from JavaScript side)
    @JavascriptInterface
    public void showToast(String toast_text) {
        // Only methods marked @JavascriptInterface are callable from page script. The text is
        // shown as passed, for the short duration.
        Toast.makeText(mContext, toast_text, Toast.LENGTH_SHORT).show();
    }

    //function for tracker share dialog
    @JavascriptInterface
    public void showTrackers(String[] trackers, String[] trackers_names) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //push trackers
        GeneralFunctions.pushTrackers(mContext, trackers, trackers_names);

        //set show flag true
        settings.edit().putBoolean("ShowTrackerSelect", false).commit();
        // Writing false first makes the true write an actual change, because SharedPreferences
        // only reports keys whose value differs. Without it, a second call while the flag is still
        // true would notify no change listener. commit() writes synchronously, and the trackers
        // are pushed before the flag goes up.
        settings.edit().putBoolean("ShowTrackerSelect", true).commit();

    }

    //function for receiving (push) trackers from JavaScript.
    // here only the pushTrackers function from GeneralFunctions will be called.
    @JavascriptInterface
    public void pushTrackers(String[] trackers, String[] trackers_names) {

        //push trackers
        GeneralFunctions.pushTrackers(mContext, trackers, trackers_names);
    }

    //get the current selected tracker from JavaScript user interface
    @JavascriptInterface
    public void getCurrTracker(String tracker_name) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //curr tracker
        settings.edit().putString("CurrTracker", tracker_name).commit();

        //set the flag for tracker change true
        settings.edit().putBoolean("trackerChange", false).commit();
        // CurrTracker is committed before the flag is raised, so whatever reacts to trackerChange
        // already reads the new tracker name.
        settings.edit().putBoolean("trackerChange", true).commit();

    }

    //function for open the tracker edit modal (tracker options) from JavaScript interface
    @JavascriptInterface
    public void openTrackerEdit(String tracker_name, String tracker_html_name) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //current tracker name and html name
        settings.edit().putString("CurrTracker", tracker_name).commit();
        // Both names are committed, each in its own commit, before the flag below is written.
        settings.edit().putString("CurrTrackerName", tracker_html_name).commit();

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("openTrackerEdit", false).commit();
        settings.edit().putBoolean("openTrackerEdit", true).commit();

    }

    //function to open profile options modal from JavaScript interface
    @JavascriptInterface
    public void openProfileOptions() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("OpenProfileOptions", false).commit();
        // Same false-then-true toggle: the true write always changes the stored value, so each
        // call is reported even if the flag was never reset.
        settings.edit().putBoolean("OpenProfileOptions", true).commit();

    }

    //function to send a logout request from JavaScript user interface
    @JavascriptInterface
    public void makeLogout() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("AskLogout", false).commit();
        // Toggled like the other flags. This method only raises AskLogout; it logs nothing out by
        // itself.
        settings.edit().putBoolean("AskLogout", true).commit();

    }

    //function to open the sms command dialog from JavaScript interface
    @JavascriptInterface
    public void smsCommand() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("OpenSMSCommand", false).commit();
        // False then true, so repeated calls still register as a change.
        settings.edit().putBoolean("OpenSMSCommand", true).commit();

    }

    //function to switch app mode from JavaScript user interface
    @JavascriptInterface
    public void switchAppMode(String mode){

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //store the app mode in the preferences, overwriting current one
        settings.edit().putString("AppMode", mode).commit();

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("AskAppMode", false).commit();
        // The mode string is stored as given, with no check on its content. It is committed before
        // the flag goes up, so the new mode is already readable when the change is seen.
        settings.edit().putBoolean("AskAppMode", true).commit();

    }

    //function to show progress dialog while locations are loading
    @JavascriptInterface
    public void showLocationProgress() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true
        settings.edit().putBoolean("ShowProgressLocations", false).commit();
        // Show and hide use separate keys, so both can be true at once. Each call only re-triggers
        // its own key.
        settings.edit().putBoolean("ShowProgressLocations", true).commit();

    }

    //function to hide the progress dialog
    @JavascriptInterface
    public void hideLocationProgress() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true
        settings.edit().putBoolean("HideProgressLocations", false).commit();
        // Toggled like the show flag. It does not clear ShowProgressLocations.
        settings.edit().putBoolean("HideProgressLocations", true).commit();

    }

    //function to determine if no locations could be found
    @JavascriptInterface
    public void noLocationsFound() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("NoLocationsFound", false).commit();
        // False then true, so every call counts as a change.
        settings.edit().putBoolean("NoLocationsFound", true).commit();

    }

    //function to determine the count of locations that have been loaded
    @JavascriptInterface
    public void locationsFoundCount(int count) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the location count
        settings.edit().putInt("LocationsCount", count).commit();

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("LocationsFoundInfo", false).commit();
        // The count is committed before the flag and stored unchecked, so 0 or a negative number
        // is kept exactly as passed.
        settings.edit().putBoolean("LocationsFoundInfo", true).commit();

    }

    //function to launch an refresh info dialog from JavaScript interface
    @JavascriptInterface
    public void showRefreshInfo() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("ShowRefreshInfo", false).commit();
        // False then true, so each call is reported even if the flag is still set.
        settings.edit().putBoolean("ShowRefreshInfo", true).commit();

    }

    //function to launch an geofence saved info from JavaScript interface
    @JavascriptInterface
    public void geofenceSaved() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("ShowGeofenceSaved", false).commit();
        // Saved and deleted use separate keys; neither call resets the other flag.
        settings.edit().putBoolean("ShowGeofenceSaved", true).commit();

    }

    //function to launch an geofence deleted info from JavaScript interface
    @JavascriptInterface
    public void geofenceDeleted() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("ShowGeofenceDeleted", false).commit();
        // Toggled like the saved flag above.
        settings.edit().putBoolean("ShowGeofenceDeleted", true).commit();

    }

    //function to launch the no geofence position info from JavaScript interface
    @JavascriptInterface
    public void noGeofencePositionInfo() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("ShowNoGeofencePosition", false).commit();
        // False then true, so repeated calls still register as a change.
        settings.edit().putBoolean("ShowNoGeofencePosition", true).commit();

    }

    //function to launch an sound on info from JavaScript interface
    @JavascriptInterface
    public void showSoundOnInfo() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("ShowSoundOnInfo", false).commit();
        // Sound on and sound off infos use separate keys; neither resets the other.
        settings.edit().putBoolean("ShowSoundOnInfo", true).commit();

    }

    //function to launch an sound off info from JavaScript interface
    @JavascriptInterface
    public void showSoundOffInfo() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("ShowSoundOffInfo", false).commit();
        // Toggled like the sound on flag.
        settings.edit().putBoolean("ShowSoundOffInfo", true).commit();

    }

    //function to launch a turn-off dialog from JavaScript interface
    @JavascriptInterface
    public void showTurnOffDialog() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("ShowTurnOffDialog", false).commit();
        // False then true, so every call counts as a change.
        settings.edit().putBoolean("ShowTurnOffDialog", true).commit();

    }

    //function to make a vibration
    @JavascriptInterface
    public void makeVibe() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true
        settings.edit().putBoolean("makeVibe", false).commit();
        // Only a flag is written; no vibration happens in this method.
        settings.edit().putBoolean("makeVibe", true).commit();

    }

    //function to change the sound setting
    @JavascriptInterface
    public void changeSound(boolean sound_enabled) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the preferences
        settings.edit().putBoolean("PlaySound", sound_enabled).commit();

        //set the change flag with true
        settings.edit().putBoolean("changeSound", false).commit();
        // PlaySound is committed before the change flag, so the new setting is in place when the
        // change is seen.
        settings.edit().putBoolean("changeSound", true).commit();

    }

    //function to enable/disable app autostart after start of the phone (after boot)
    @JavascriptInterface
    public void changeAutostart(boolean autostart_enabled) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //settings: activate preference for autostart (true or false)
        settings.edit().putBoolean("BootAutostart", autostart_enabled).commit();

        //set the change flag with true
        settings.edit().putBoolean("changeAutostart", false).commit();
        // BootAutostart is stored first; the flag only signals that it changed.
        settings.edit().putBoolean("changeAutostart", true).commit();

    }

    //function for dialog to decide if a bracelet should be removed
    @JavascriptInterface
    public void askRemoveBracelet() {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the flag with true, e.g. opens the dialog
        settings.edit().putBoolean("AskRemoveBracelet", false).commit();
        // False then true, so each call is reported even if the flag is still set.
        settings.edit().putBoolean("AskRemoveBracelet", true).commit();


    }

    //function to show dialog which helps user to enable/disable emergency call depending on flag
    @JavascriptInterface
    public void changeEmergency(boolean emergency_enabled) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //test if emergency calling was already enabled before, get the current value from prefs
        boolean before_emergency_enabled = settings.getBoolean("EmergencyEnabled", false);

        //if it was already enabled before set the new flag value
        if(before_emergency_enabled){

            //check if the enable flag is still true, e.g. it could get disabled by user
            if(!emergency_enabled){

                //emergency calling has been disabled - writing new value in prefs
                settings.edit().putBoolean("EmergencyEnabled", emergency_enabled).commit();

                //remember the current bracelet, so that it can be given back if the user enables the alarm again
                settings.edit().putString("LastEmergencyAlarmDevice", settings.getString("EmergencyAlarmDevice", "") ).commit();

                //delete the bracelet from the prefs
                settings.edit().putString("EmergencyAlarmDevice", "" ).commit();

                //set the preferences flag, so that we know, that we should show information about the status
                settings.edit().putBoolean("ShowEmergencyChangeInfo", false).commit();
                // Disabling moves the bracelet from EmergencyAlarmDevice to
                // LastEmergencyAlarmDevice and then clears EmergencyAlarmDevice. If
                // EmergencyAlarmDevice was already empty, the saved last device is empty too, so a
                // later enable goes to the StartNewEmergency branch instead of restoring a device.
                // Writing false before true makes the true write a real change, even when the info
                // flag is still true from an earlier call.
                settings.edit().putBoolean("ShowEmergencyChangeInfo", true).commit();

            }

        //else if, we should "enable", but only if there is a last emergency device
        }else if(emergency_enabled){

            //check if there was a last emergency device...
            if(!settings.getString("LastEmergencyAlarmDevice", "").equals("")){

                //set the last emergency device again, so that we make a restart with the last device
                settings.edit().putString("EmergencyAlarmDevice", settings.getString("LastEmergencyAlarmDevice", "")).commit();

                //set the configuration so that it knows, it is enabled again
                settings.edit().putBoolean("EmergencyEnabled", true).commit();

                //set the preferences flag, so that we know, that we should show information about the status
                settings.edit().putBoolean("ShowEmergencyChangeInfo", false).commit();
                // Re-enabling copies the last device back but does not clear
                // LastEmergencyAlarmDevice. A sequence of disable, enable, disable, enable
                // therefore keeps reusing the same bracelet. When the request matches the stored
                // state (already enabled and true, or disabled and false), this method writes
                // nothing.
                settings.edit().putBoolean("ShowEmergencyChangeInfo", true).commit();



            }else{ //there was no last device - a new bracelet needs to be connected...

                //set the flag that we need to connect a new bracelet...
                settings.edit().putBoolean("StartNewEmergency", false).commit();
                // Only reached when enabling with an empty LastEmergencyAlarmDevice.
                // EmergencyEnabled stays false here; this method only raises the request to
                // connect a new bracelet.
                settings.edit().putBoolean("StartNewEmergency", true).commit();

            }

        }



    }

    //function to bind the case that the emergency SMS should be activated or deactivated from the HTML dialog
    @JavascriptInterface
    public void changeEmergencySMS(boolean emergency_active) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the new enablement value for the emergency sms notification
        settings.edit().putBoolean("EmergencySMSEnabled", emergency_active).commit();

        //show info on notification change
        settings.edit().putBoolean("ShowEmergencySMSChangeInfo", false).commit();
        // The enablement value is committed before the info flag. SMS, mail and phone each have
        // their own value key and info key.
        settings.edit().putBoolean("ShowEmergencySMSChangeInfo", true).commit();

    }

    //function to bind the case that the emergency Mail should be activated or deactivated from the HTML dialog
    @JavascriptInterface
    public void changeEmergencyMail(boolean emergency_active) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the new enablement value for the emergency mail notification
        settings.edit().putBoolean("EmergencyMailEnabled", emergency_active).commit();

        //show info on notification change
        settings.edit().putBoolean("ShowEmergencyMailChangeInfo", false).commit();
        // Same order as the SMS variant: value first, then the info toggle.
        settings.edit().putBoolean("ShowEmergencyMailChangeInfo", true).commit();

    }

    //function to bind the case that the emergency phone number should be activated or deactivated from the HTML dialog
    @JavascriptInterface
    public void changeEmergencyPhone(boolean emergency_active) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the new enablement value for the emergency phone notification
        settings.edit().putBoolean("EmergencyPhoneEnabled", emergency_active).commit();

        //show info on notification change
        settings.edit().putBoolean("ShowEmergencyPhoneChangeInfo", false).commit();
        // Same order as the SMS variant: value first, then the info toggle.
        settings.edit().putBoolean("ShowEmergencyPhoneChangeInfo", true).commit();

    }

    //function for setting the newly saved emergency name value
    @JavascriptInterface
    public void setEmergencyNameValue(String new_value) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //getting and storing the previous name before overwriting
        String prev_emergency_name = settings.getString("EmergencyNameValue", "");
        // The current name is copied to EmergencyNameValuePrev before it is overwritten, so only
        // one step of history is kept. For example, after setting "A" and then "B", Prev is "A".
        // With no stored name yet, Prev becomes "".
        settings.edit().putString("EmergencyNameValuePrev", prev_emergency_name).commit();

        //set the new value in the prefs
        settings.edit().putString("EmergencyNameValue", new_value).commit();

        //set the changed flag with true
        settings.edit().putBoolean("EmergencyNameValueChanged", false).commit();
        // The changed flag is raised only after both the previous and the new name are committed.
        settings.edit().putBoolean("EmergencyNameValueChanged", true).commit();

    }

    //function for setting the newly saved emergency sms value, so that we can save it as shared preference
    @JavascriptInterface
    public void setEmergencySMSValue(String new_value) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //forwarding the new value to the prefs
        settings.edit().putString("EmergencySMSValue", new_value).commit();

        //set the changed flag with true
        settings.edit().putBoolean("EmergencySMSValueChanged", false).commit();
        // The value is stored as given, even when empty. Unlike the name, no previous value is
        // kept.
        settings.edit().putBoolean("EmergencySMSValueChanged", true).commit();

    }

    //function for setting the newly saved emergency mail value, so that we can save it as shared preference
    @JavascriptInterface
    public void setEmergencyMailValue(String new_value) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //forwarding the new value to the prefs
        settings.edit().putString("EmergencyMailValue", new_value).commit();

        //set the changed flag with true
        settings.edit().putBoolean("EmergencyMailValueChanged", false).commit();
        // Stored as given, with no previous value kept; the flag follows the value.
        settings.edit().putBoolean("EmergencyMailValueChanged", true).commit();

    }

    //function for setting the newly saved emergency phone value, so that we can save it as shared preference
    @JavascriptInterface
    public void setEmergencyPhoneValue(String new_value) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //forwarding the new value to the prefs
        settings.edit().putString("EmergencyPhoneValue", new_value).commit();

        //set the changed flag with true
        settings.edit().putBoolean("EmergencyPhoneValueChanged", false).commit();
        // Stored as given, with no previous value kept; the flag follows the value.
        settings.edit().putBoolean("EmergencyPhoneValueChanged", true).commit();

    }

    //function for setting the newly saved second emergency sms value, so that we can save it as shared preference
    @JavascriptInterface
    public void setEmergencySMS2Value(String new_value) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //forwarding the new value to the prefs
        settings.edit().putString("EmergencySMS2Value", new_value).commit();

        //set the changed flag with true
        settings.edit().putBoolean("EmergencySMS2ValueChanged", false).commit();
        // The second SMS value has its own keys, separate from EmergencySMSValue.
        settings.edit().putBoolean("EmergencySMS2ValueChanged", true).commit();

    }

    //function for setting the newly saved second emergency mail value, so that we can save it as shared preference
    @JavascriptInterface
    public void setEmergencyMail2Value(String new_value) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //forwarding the new value to the prefs
        settings.edit().putString("EmergencyMail2Value", new_value).commit();

        //set the changed flag with true
        settings.edit().putBoolean("EmergencyMail2ValueChanged", false).commit();
        // The second mail value has its own keys, separate from EmergencyMailValue.
        settings.edit().putBoolean("EmergencyMail2ValueChanged", true).commit();

    }

    //function for setting the newly saved second emergency phone value, so that we can save it as shared preference
    @JavascriptInterface
    public void setEmergencyPhone2Value(String new_value) {

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //forwarding the new value to the prefs
        settings.edit().putString("EmergencyPhone2Value", new_value).commit();

        //set the changed flag with true
        settings.edit().putBoolean("EmergencyPhone2ValueChanged", false).commit();
        // The second phone value has its own keys, separate from EmergencyPhoneValue.
        settings.edit().putBoolean("EmergencyPhone2ValueChanged", true).commit();

    }

    //function to change the fallsensor
    @JavascriptInterface
    public void changeFallsensor(boolean fs_enabled){
        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the shared preference
        settings.edit().putBoolean("FallsensorEnabled", fs_enabled).commit();

        //show info on change
        settings.edit().putBoolean("ShowFallsensorChangeInfo", false).commit();
        // FallsensorEnabled is committed before the info flag is toggled.
        settings.edit().putBoolean("ShowFallsensorChangeInfo", true).commit();


    }
    //function to change the sensitivity of the fallsensor
    @JavascriptInterface
    public void changeFallsensorSensitivity(String sensitivity_value){
        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //setting the int value of the string input
        try{

            // Integer.parseInt throws on null, on text such as "5.0" or " 5", and on values
            // outside the int range. The catch then skips both the value and the info flag, so the
            // prefs stay unchanged. A leading sign is accepted, so "-3" is stored as -3; no range
            // check is done.
            int settingValue = Integer.parseInt(sensitivity_value);

            //set the sensitivity value
            settings.edit().putInt("FallsensorSensitivity", settingValue).commit();

            //show info on change
            settings.edit().putBoolean("ShowFallsensorSensitivityChangeInfo", false).commit();
            settings.edit().putBoolean("ShowFallsensorSensitivityChangeInfo", true).commit();

        }catch (Exception ex){ex.printStackTrace();}

    }
    //function to change the acceleration of the fallsensor
    @JavascriptInterface
    public void changeFallsensorAcceleration(String acceleration_value){
        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //setting the int value of the string input
        try{

            // Same parsing rules as the sensitivity: "12" stores 12, while "12a" stores nothing
            // and raises no info flag.
            int settingValue = Integer.parseInt(acceleration_value);

            //set the acceleration value
            settings.edit().putInt("FallsensorAcceleration", settingValue).commit();

            //show info on change
            settings.edit().putBoolean("ShowFallsensorAccelerationChangeInfo", false).commit();
            settings.edit().putBoolean("ShowFallsensorAccelerationChangeInfo", true).commit();

        }catch (Exception ex){ex.printStackTrace();}

    }
    //function to change the fallsensor SMS notifications
    @JavascriptInterface
    public void changeFallsensorSMS(boolean fs_enabled){
        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the shared preference
        settings.edit().putBoolean("FallsensorSMSEnabled", fs_enabled).commit();

        //show info on change
        settings.edit().putBoolean("FallsensorSMSChangeInfo", false).commit();
        // The fall sensor info keys carry no "Show" prefix, unlike the emergency ones. A reader
        // must use FallsensorSMSChangeInfo exactly.
        settings.edit().putBoolean("FallsensorSMSChangeInfo", true).commit();


    }

    //function to change the fallsensor Mail notifications
    @JavascriptInterface
    public void changeFallsensorMail(boolean fs_enabled){
        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the shared preference
        settings.edit().putBoolean("FallsensorMailEnabled", fs_enabled).commit();

        //show info on change
        settings.edit().putBoolean("FallsensorMailChangeInfo", false).commit();
        // The key is FallsensorMailChangeInfo, without the "Show" prefix.
        settings.edit().putBoolean("FallsensorMailChangeInfo", true).commit();


    }

    //function to change the fallsensor Phone notifications
    @JavascriptInterface
    public void changeFallsensorPhone(boolean fs_enabled){
        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the shared preference
        settings.edit().putBoolean("FallsensorPhoneEnabled", fs_enabled).commit();

        //show info on change
        settings.edit().putBoolean("FallsensorPhoneChangeInfo", false).commit();
        // The key is FallsensorPhoneChangeInfo, without the "Show" prefix.
        settings.edit().putBoolean("FallsensorPhoneChangeInfo", true).commit();


    }

    //function for doing the emergency text alarm test
    @JavascriptInterface
    public void doEmergencyTestAlarm(){
        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the shared preference
        settings.edit().putBoolean("CheckEmergencyTextAlarm", false).commit();
        // Only the request flag is raised; the test alarm itself is not sent in this method.
        settings.edit().putBoolean("CheckEmergencyTextAlarm", true).commit();


    }

    //interface function to reset the refresh from HTML/JavaScript interface
    @JavascriptInterface
    public void resetRefresh(){

        //preferences
        SharedPreferences settings = mContext.getSharedPreferences("Nr01Notruf01_Prefs", Context.MODE_PRIVATE);

        //set the reset flag with true
        settings.edit().putBoolean("ResetRefresh", false).commit();
        // False then true, so every reset request is reported as a change.
        settings.edit().putBoolean("ResetRefresh", true).commit();

    }

}
