/*
 * A singleton over one private SharedPreferences file named "general", holding the last device,
 * concert and seat choice, server flags, URLs and version strings. Reads fall back to a default
 * per key, mostly null, an empty string or 0. Writes go through apply, which updates memory at
 * once and saves to disk in the background. It also parses the saved concert date and checks a
 * seat's interactive data.
 */
package com.brirafen.straykids.Helper;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import com.brirafen.straykids.Stadium.StadiumActivity.ConcertAllData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The app's stored preferences. */
public class GeneralHelper {

    private static GeneralHelper instance;
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private GeneralHelper(Context context) {
        mContext = context.getApplicationContext();
        // MODE_PRIVATE keeps the file readable only by this app.
        mPrefs = mContext.getSharedPreferences("general", Context.MODE_PRIVATE);
    }

    public static synchronized GeneralHelper getInstance(Context context) {
        // Keyed by the application context, so an activity passing itself still shares the one
        // instance.
        if (instance == null || instance.mContext != context.getApplicationContext()) {
            instance = new GeneralHelper(context);
        }
        return instance;
    }

    public static GeneralHelper from(Context context) {
        return getInstance(context);
    }

    private String getString(String key, String def) {
        return mPrefs.getString(key, def);
    }

    private void putString(String key, String value) {
        // Each single-key setter saves on its own through apply, so two setters called in a row
        // are two separate writes.
        mPrefs.edit().putString(key, value).apply();
    }

    private int getInt(String key, int def) {
        return mPrefs.getInt(key, def);
    }

    private void putInt(String key, int value) {
        mPrefs.edit().putInt(key, value).apply();
    }

    /**
     * Null means no device has connected yet. ConnectActivity saves the address after services are
     * discovered.
     */
    public String getLastDevice() { return getString("lastDevice", null); }
    public void setLastDevice(String address) { putString("lastDevice", address); }

    public String getLastAppVersionCheck() { return getString("lastAppVersionCheck", null); }
    public void setLastAppVersionCheck(String version) { putString("lastAppVersionCheck", version); }

    public String getSelectConcertStadiumName() { return getString("concertStadiumName", null); }
    public void setSelectConcertStadiumName(String name) { putString("concertStadiumName", name); }

    public String getSelectConcertStadiumServerAddr() { return getString("concertStadiumServerAddr", null); }
    public void setSelectConcertStadiumServerAddr(String addr) { putString("concertStadiumServerAddr", addr); }

    public String getConcertName() { return getString("concertName", ""); }
    public void setConcertName(String name) { putString("concertName", name); }

    /** The saved seat; a new ConcertAllData() clears it, so that getConcertDate() is empty again. */
    public ConcertAllData getConcertAllData() {
        // Missing keys give empty strings and 0 indexes, so a fresh install yields an all-empty
        // seat rather than null.
        return new ConcertAllData(getConcertDate(), getString("seatZone", ""), getInt("seatZoneIndex", 0),
                getString("seatRow", ""), getInt("seatRowIndex", 0), getString("seatSeat", ""), getInt("seatSeatIndex", 0),
                getString("seatControlData", ""));
    }

    public void setConcertAllData(ConcertAllData data) {
        // All eight keys go in one edit, so a seat is never saved half-written.
        mPrefs.edit().putString("concertDate", data.getDate())
                .putString("seatZone", data.getZone()).putInt("seatZoneIndex", data.getZoneIndex())
                .putString("seatRow", data.getRow()).putInt("seatRowIndex", data.getRowIndex())
                .putString("seatSeat", data.getSeat()).putInt("seatSeatIndex", data.getSeatIndex())
                .putString("seatControlData", data.getControlData()).apply();
    }

    public String getConcertDate() { return getString("concertDate", ""); }

    /** Whether the saved seat's concert day has passed (is before today). */
    public boolean ticketValidData() {
        try {
            // An empty or malformed date throws ParseException, and the method then returns false.
            Date concertDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(getConcertDate());
            Calendar today = Calendar.getInstance();
            // Time is set to midnight so the comparison is by day. A concert yesterday is before
            // today's midnight and returns true. A concert today equals midnight, is not before
            // it, and returns false.
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            return concertDay.before(today.getTime());
        } catch (ParseException e) {
            return false;
        }
    }

    /** Whether every value of the comma-separated interactive data is 0. */
    public boolean isControlDataZero(String controlData) {
        // For example, "0, 0,0" returns true, while "0,3" returns false at its second value. An
        // empty or non-numeric value makes parseInt throw NumberFormatException to the caller.
        for (String value : controlData.split(",")) {
            if (Integer.parseInt(value.trim()) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * These feature switches are stored as ints, 0 by default. getUseLightControl below is the one
     * that defaults to 1.
     */
    public int getAppUseQRcode() { return getInt("appUseQRcode", 0); }
    public void setAppUseQRcode(int value) { putInt("appUseQRcode", value); }

    public int getUseLightControl() { return getInt("useLightControl", 1); }
    public void setUseLightControl(int value) { putInt("useLightControl", value); }

    public int getAppUsePoster() { return getInt("appUsePoster", 0); }
    public void setAppUsePoster(int value) { putInt("appUsePoster", value); }

    public int getAppUseFirmwareInit() { return getInt("appUseFirmwareInit", 0); }
    public void setAppUseFirmwareInit(int value) { putInt("appUseFirmwareInit", value); }

    public void setAppUseInAppUpdate(int value) { putInt("appUseInAppUpdate", value); }

    public void setMainSkinVersion(String version) { putString("mainSkinVersion", version); }
    public void setMemberSkinVersion(String version) { putString("memberSkinVersion", version); }

    public String getFirmwareServerVersion() { return getString("firmwareServerVersion", ""); }
    public void setFirmwareServerVersion(String version) { putString("firmwareServerVersion", version); }

    public String getSeatFileVersion() { return getString("seatFileVersion", ""); }
    public void setSeatFileVersion(String version) { putString("seatFileVersion", version); }

    public void setPosterVersion(String version) { putString("posterVersion", version); }

    public String getYoutubeUrl() { return getString("youtubeUrl", ""); }
    public void setYoutubeUrl(String url) { putString("youtubeUrl", url); }

    public String getGoogleStoreUrl() { return getString("googleStoreUrl", ""); }
    public void setGoogleStoreUrl(String url) { putString("googleStoreUrl", url); }

    public String getPrivacyUrl() { return getString("privacyUrl", ""); }
    public void setPrivacyUrl(String url) { putString("privacyUrl", url); }

    public String getOpenSourceListUrl() { return getString("openSourceListUrl", ""); }
    public void setOpenSourceListUrl(String url) { putString("openSourceListUrl", url); }

    public String getPermissionGuideUrl() { return getString("permissionGuideUrl", ""); }
    public void setPermissionGuideUrl(String url) { putString("permissionGuideUrl", url); }

    /** The server names its current permission guide by its address, so the address is its version. */
    public String getServerPermissionGuideVersion() { return getPermissionGuideUrl(); }

    /**
     * The permission guide version stored on the device, empty until set. The server's version is
     * its guide's address, given by getServerPermissionGuideVersion.
     */
    public String getLocalPermissionGuideVersion() { return getString("localPermissionGuideVersion", ""); }
    public void setLocalPermissionGuideVersion(String version) { putString("localPermissionGuideVersion", version); }

    public int getAgreeLocalPermissionGuide() { return getInt("agreeLocalPermissionGuide", 0); }
    public void setAgreeLocalPermissionGuide(int value) { putInt("agreeLocalPermissionGuide", value); }

    /** Skins below 100 are member skins (their index in skin_version.json); 100 and above is the main skin. */
    public int getCurrentSkinIdx() { return getInt("currentSkinIdx", 100); }
    /**
     * The default of 100 means the main skin is used until a member skin is chosen.
     */
    public void setCurrentSkinIdx(int index) { putInt("currentSkinIdx", index); }

    public void setSkinDownload(boolean downloaded) { mPrefs.edit().putBoolean("skinDownload", downloaded).apply(); }

    public String getLanguage() {
        // Reads the device's current default locale on every call instead of storing it, returning
        // a lowercase ISO 639 code such as "en".
        return Locale.getDefault().getLanguage();
    }

    public int hasLocationPermissions(Context context) {
        // Returns PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), not a boolean.
        // It checks the context passed in.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }
}
