/*
 * Settings screen for the frame live wallpaper, plus static helpers that the wallpaper side can
 * call to read the same choices from the default shared preferences. Those helpers fall back to
 * ConfigLoader defaults when a key is absent. The activity binds the effect, interval, scroll and
 * photo-source preferences in onCreate and keeps their summaries in step through
 * onPreferenceChange. Choosing individual photos or an album launches an external gallery picker.
 * onActivityResult turns the returned URIs or bucket id into file or folder paths and stores them,
 * serialized, through setSelectAlbum. checkGalleryAppVersion runs at the end of onCreate so that
 * mIsGalleryV6 is set before any picker intent is built.
 */
package com.teltario.livewallpaper.myframe.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.teltario.livewallpaper.myframe.ConfigLoader;
import com.teltario.livewallpaper.myframe.MyFrameWallpaper;
import com.teltario.livewallpaper.myframe.R;
import com.teltario.livewallpaper.myframe.utils.AlbumPath;
import com.teltario.livewallpaper.myframe.utils.MyUtils;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One listener instance serves the effect, interval and photo-source list preferences and tells
 * them apart by key inside onPreferenceChange.
 */
public class MyFrameSettings extends PreferenceActivity implements
        Preference.OnPreferenceChangeListener {

    /**
     * Gates every debug and verbose log call in this class; error logs and some warnings are
     * written regardless.
     */
    private static final boolean DBG = MyFrameWallpaper.DEBUGV;
    private static final String TAG = "MyFrameSettings";

    private static final int DIALOG_ABOUT = 1;
    /**
     * Request codes passed to startActivityForResult; onActivityResult switches on them to tell a
     * multi-photo result from an album result.
     */
    private static final int ASUS_MULTI_SELECT_PICKER = 1;
    private static final int ASUS_PHOTO_ALBUM_PICKER = 2;
    /**
     * Only this effect type value enables the time-interval and scroll preferences; every other
     * effect type disables them.
     */
    private static final int EFFECT_ANIMATION = 2;
    private static final String ASUS_PICKER_ACTION = "ASUS_MULTI_SELECT_PICKER";
    private static final String ASUS_PICKER_ACTION_FOR_ALBUM_PICKER = "ASUS_PHOTO_ALBUM_PICKER";
    private static final String EXTRA_MULTI_SELECT_PICKER = "multi-select-picker";
    /**
     * The picker result extras use the same literal strings that setSelectAlbum and
     * getSelectAlbumName use as preference keys.
     */
    private static final String EXTRA_ALBUM_NAME = "album-name";
    private static final String EXTRA_ALBUM_PATH = "album-path";
    private static final String ASUS_EPHOTO_PACKAGE_NAME = "com.teltario.ephoto";
    private static final String ASUS_EPHOTO_ACTIVITY = "com.teltario.ephoto.app.EPhotoActivity";
    private static final String ASUS_EPHOTO_ALIAS = "com.teltario.ephoto.app.EPhoto";

    private ListPreference mEffectTypePref;
    private ListPreference mTimeIntervalPref;
    private CheckBoxPreference mEnableScrollPref;
    private ListPreference mSelectPhotoAlbumPref;
    /**
     * Stays false until checkGalleryAppVersion runs, and also when the gallery package is missing;
     * it picks which explicit component the picker intents target.
     */
    private boolean mIsGalleryV6 = false;

    /**
     * The list preference stores its value as a string, so it is parsed back to int here. Returns
     * 0 when the context or the preferences are null.
     */
    public static int getEffectType(Context context) {
        int Type = 0;
        if (context != null) {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            if (pref != null) {
                // Integer.valueOf throws NumberFormatException if the stored string is not
                // numeric, and nothing here catches it.
                Type = Integer
                        .valueOf(pref.getString(
                                "effect_type",
                                String.valueOf(ConfigLoader.getInstance().mEffectType)));
            }
            if(DBG) Log.d(TAG, "getEffectType(): Effect Type=" + Type);
        }
        return Type;
    }

    public static int getTimeInterval(Context context) {
        int Interval = 0;
        if (context != null) {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            if (pref != null) {
                Interval = Integer
                        .valueOf(pref
                                .getString(
                                        "time_interval",
                                        String.valueOf(ConfigLoader.getInstance().mTimeInterval)));
            }
            if(DBG) Log.d(TAG, "getTimeInterval(): Time Interval=" + Interval);
        }
        return Interval;
    }

    /**
     * Starts as true, so a null context yields true, while a null preferences object yields false.
     */
    public static boolean isEnableScroll(Context context) {
        boolean isEnableScrolling = true;
        if (context != null) {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            if (pref != null) {
                isEnableScrolling = pref
                        .getBoolean("scroll", ConfigLoader.getInstance().mEnableScroll);
            } else {
                isEnableScrolling = false;
            }
            if(DBG) Log.d(TAG, "isEnableScroll():Enabile Scroll="
                    + isEnableScrolling);
        }

        return isEnableScrolling;
    }

    /**
     * The result is 0 for the default source, 1 for individually picked photos and 2 for a picked
     * album, matching the branches in onPreferenceChange.
     */
    public static int getSelectPhotoAlbum(Context context) {
        int SelectPhotoAlbum = 0;
        if (context != null) {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            if (pref != null) {
                SelectPhotoAlbum = Integer.valueOf(pref.getString(
                        "select_photo_album",
                        String.valueOf(ConfigLoader.getInstance().mSelectPhotoAlbum)));
            }
            if(DBG) Log.d(TAG, "getSelectPhotoAlbum(): Select="
                    + SelectPhotoAlbum);
        }
        return SelectPhotoAlbum;
    }

    /**
     * Returns null when no name has been stored, and also when the context is null.
     */
    public static String getSelectAlbumName(Context context) {
        String AlbumName = null;
        if (context != null) {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            if (pref != null) {
                AlbumName = pref.getString("album-name", null);
            }
            if(DBG) Log.d(TAG, "getSelectAlbumName(): Album Name="
                    + AlbumName);
        }
        return AlbumName;
    }

    /**
     * Writes the serialized path list and its display name together, so readers of getSelectAlbum
     * and getSelectAlbumName see a matching pair.
     */
    public static void setSelectAlbum(Context context, String AlbumName,
            ArrayList<AlbumPath> Album) {
        if (context != null) {
            try {
                SharedPreferences pref = PreferenceManager
                        .getDefaultSharedPreferences(context);
                // MyUtils.serialize runs before apply, so if it throws IOException neither key is
                // written and the previous selection stays in place.
                pref.edit()
                        .putString("album-path",
                                MyUtils.serialize(Album))
                        .putString("album-name", AlbumName)
                        .apply();

            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
            if (DBG) {
                Log.d(TAG, "setSelectAlbum(): Album= " + AlbumName);
                if(Album != null) {
                    Log.d(TAG, "setSelectAlbum(): Album size=" + Album.size());
                }
            }
        }
    }

    /**
     * Reverses setSelectAlbum. The result is null when the context or preferences are null, or
     * when deserialization throws IOException, which is only logged.
     */
    public static ArrayList<AlbumPath> getSelectAlbum(Context context) {
        ArrayList<AlbumPath> album = null;
        if (context != null) {
            SharedPreferences pref = PreferenceManager
                    .getDefaultSharedPreferences(context);
            if (pref != null) {
                try {
                    // The cast is unchecked; a stored object of another type would fail only when
                    // a caller uses the elements.
                    album = (ArrayList<AlbumPath>) MyUtils.deserialize(pref
                            .getString("album-path", null));
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                }
            }
            if (DBG) {
                if(album != null) {
                    Log.d(TAG, "getSelectAlbum(): Album size=" + album.size());
                } else {
                    Log.d(TAG, "getSelectAlbum(): Album in null");
                }
            }
        }
        return album;
    }

    /**
     * Restores each preference widget from the stored values before attaching the listener, so the
     * summaries show the saved state on first display.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBar().setDisplayShowHomeEnabled(false);
        addPreferencesFromResource(R.xml.myframe_settings);

        Preference pref_about = findPreference("about");
        pref_about
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        showDialog(DIALOG_ABOUT);
                        return true;
                    }
                });

        mSelectPhotoAlbumPref = (ListPreference) findPreference("select_photo_album");
        int selectPhotoAlbum = getSelectPhotoAlbum(this);
        String albumName;
        // Source 0 has no stored album name, so the summary falls back to the label of the first
        // list entry.
        if (selectPhotoAlbum == 0) {
            albumName = mSelectPhotoAlbumPref.getEntries()[0].toString();
        } else {
            albumName = getSelectAlbumName(this);
        }
        mSelectPhotoAlbumPref.setValue(Integer.toString(selectPhotoAlbum));
        mSelectPhotoAlbumPref.setSummary(albumName);
        mSelectPhotoAlbumPref.setOnPreferenceChangeListener(this);

        mEffectTypePref = (ListPreference) findPreference("effect_type");
        int initEffectType = getEffectType(this);
        mEffectTypePref.setValue(Integer.toString(initEffectType));
        mEffectTypePref.setSummary(mEffectTypePref.getEntry());
        mEffectTypePref.setOnPreferenceChangeListener(this);

        mTimeIntervalPref = (ListPreference) findPreference("time_interval");
        int initTimeInterval = getTimeInterval(this);
        mTimeIntervalPref.setValue(Integer.toString(initTimeInterval));
        mTimeIntervalPref.setSummary(mTimeIntervalPref.getEntry());
        mTimeIntervalPref.setOnPreferenceChangeListener(this);
        // This must follow the assignment of mTimeIntervalPref, because setEnableTimeInterval
        // dereferences it.
        setEnableTimeInterval(initEffectType);

        mEnableScrollPref = (CheckBoxPreference) findPreference("scroll");
        // When scrolling is not configurable, the checkbox is removed from the screen instead of
        // being initialised, and its stored value is not read here.
        if(ConfigLoader.sDefaultEnableScroll) {
            boolean initEnableScroll = isEnableScroll(this);
            mEnableScrollPref.setChecked(initEnableScroll);
            setEnableScroll(initEffectType);
        } else {
            PreferenceScreen screen = getPreferenceScreen();
            screen.removePreference(mEnableScrollPref);
        }
        // Running this last means mIsGalleryV6 holds its final value before the user can pick a
        // photo source.
        checkGalleryAppVersion();
    }

    /**
     * Builds the about dialog when showDialog(DIALOG_ABOUT) is called from the about preference's
     * click handler.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_ABOUT:
            View about = View.inflate(this, R.layout.about, null);
            StringBuilder versionMsg = new StringBuilder(getString(R.string.version)).append(" ");
            // If the package lookup fails, the exception is swallowed and the message keeps only
            // the version label and a trailing space.
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(
                        "com.teltario.livewallpaper.myframe", PackageManager.GET_SIGNATURES);
                versionMsg.append(pInfo.versionName);
            } catch (Exception e) {
            }
            ((TextView) about.findViewById(R.id.version)).setText(versionMsg.toString());
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.app_name).setView(about)
                    .setView(about, 32, 8, 32, 8)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            break;
        }
        return dialog;
    }

    /**
     * Returning true lets the framework persist the new value. The picker branches return false,
     * so values 1 and 2 are saved only later, by onActivityResult, after a result arrives.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        if (preference.getKey().equals("effect_type")) {
            mEffectTypePref.setValue((String) value);
            mEffectTypePref.setSummary(mEffectTypePref.getEntry());
            // Example: choosing effect "2" enables both the interval and scroll preferences, and
            // choosing "0" disables both.
            setEnableTimeInterval(Integer.parseInt((String) value));
            setEnableScroll(Integer.parseInt((String) value));
        } else if (preference.getKey().equals("time_interval")) {
            mTimeIntervalPref.setValue((String) value);
            mTimeIntervalPref.setSummary(mTimeIntervalPref.getEntry());
        } else if (preference.getKey().equals(
                "select_photo_album")) {
            // Value 2 opens the album picker and value 1 the multi-photo picker. Any failure to
            // start the activity, such as a missing component, is swallowed, and the old selection
            // stays.
            if (2 == Integer.parseInt((String) value)) {

                try {
                    Intent intent = new Intent(
                            ASUS_PICKER_ACTION_FOR_ALBUM_PICKER);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                    // Gallery 6.x and older versions use different picker activities
                    if (mIsGalleryV6) {
                        intent.setClassName(ASUS_EPHOTO_PACKAGE_NAME, ASUS_EPHOTO_ACTIVITY);
                    } else {
                        intent.setClassName(ASUS_EPHOTO_PACKAGE_NAME, ASUS_EPHOTO_ALIAS);
                    }
                    startActivityForResult(intent, ASUS_PHOTO_ALBUM_PICKER);
                } catch (Exception e) {
                    if (DBG) {
                        Log.w(TAG,
                                "onPreferenceChange: unsupported select album");
                    }
                }
                // Rejecting the change keeps the old value shown if the user cancels the picker.
                return false;
            } else if (1 == Integer.parseInt((String) value)) {
                try {
                    Intent intent = new Intent(ASUS_PICKER_ACTION);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                    // Gallery 6.x and older versions use different picker activities
                    if (mIsGalleryV6) {
                        intent.setClassName(ASUS_EPHOTO_PACKAGE_NAME, ASUS_EPHOTO_ACTIVITY);
                    } else {
                        intent.setClassName(ASUS_EPHOTO_PACKAGE_NAME, ASUS_EPHOTO_ALIAS);
                    }
                    startActivityForResult(intent, ASUS_MULTI_SELECT_PICKER);
                } catch (Exception e) {
                    if (DBG) {
                        Log.w(TAG,
                                "onPreferenceChange: unsupported select photos");
                    }
                }
                return false;
            } else {
                // Any value other than 1 or 2 resets the source to 0 and clears the stored album
                // name and paths.
                mSelectPhotoAlbumPref.setValue(Integer.toString(0));
                mSelectPhotoAlbumPref.setSummary(mSelectPhotoAlbumPref
                        .getEntry());
                setSelectAlbum(this, null, null);
            }
        }
        return true;
    }

    /**
     * resultCode is not checked, so a cancelled picker is ignored only when it returns null data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ASUS_MULTI_SELECT_PICKER: {
            if (data != null) {
                final ArrayList<String> selectPhotos = data
                        .getStringArrayListExtra(EXTRA_MULTI_SELECT_PICKER);
                ArrayList<AlbumPath> photosPath = new ArrayList<AlbumPath>();
                // Each returned URI string is resolved to a file path. URIs that cannot be
                // resolved are logged and skipped, and the rest are stored as single-file entries
                // with a null first argument.
                for (String uri : selectPhotos) {
                    String path = getRealPathFromUri(Uri.parse(uri));
                    if (path == null) {
                        Log.v(TAG,
                                "onActivityResult(): get path from uri fail, uri = "
                                        + uri);
                        continue;
                    }
                    photosPath.add(new AlbumPath(null, path));
                }
                // If no path resolved, nothing is stored and the previous selection and summary
                // remain.
                if (!photosPath.isEmpty()) {
                    Resources res = getResources();
                    // The count is passed twice: once to choose the plural form and once as the
                    // format argument. For example, 3 paths give the "3 items" style text for the
                    // current locale.
                    String summary = res.getQuantityString(
                            R.plurals.number_of_items_selected,
                            photosPath.size(), photosPath.size());
                    if (DBG) {
                        Log.d(TAG, "onActivityResult(): summary = " + summary);
                    }
                    mSelectPhotoAlbumPref.setValue(Integer.toString(1));
                    mSelectPhotoAlbumPref.setSummary(summary);
                    setSelectAlbum(this, summary, photosPath);
                }
            }
            break;
        }
        case ASUS_PHOTO_ALBUM_PICKER:
            if (data != null) {
                String albumName = data.getStringExtra(EXTRA_ALBUM_NAME);
                String albumPath = data.getStringExtra(EXTRA_ALBUM_PATH);

                if(DBG) {
                    Log.d(TAG, "onActivityResult(): albumName = " + albumName);
                    Log.d(TAG, "onActivityResult(): folder path: " + albumPath);
                }

                if (albumPath != null) {
                    // Example: an album path ending in "/local/image/12345" is cut to "12345",
                    // which is then used as the media bucket id.
                    if(albumPath.contains("/local/image/")) {
                        albumPath = albumPath.split("/local/image/")[1];
                    }

                    // Looks up the file path of an image in that bucket, because the picker
                    // returns a bucket id rather than a folder path.
                    Cursor cur = getContentResolver().query(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] {MediaStore.Images.Media.DATA},
                            MediaStore.Images.Media.BUCKET_ID + "=?",
                            new String[] {albumPath}, null);

                    try {
                        // Only the first matching row is read. An empty bucket or a null cursor
                        // stores nothing, and the cursor is closed in every case.
                        if (cur != null && cur.moveToFirst()) {
                            String photo = cur.getString(0);
                            if (photo != null) {
                                // Example: "/sdcard/DCIM/Camera/a.jpg" gives the folder
                                // "/sdcard/DCIM/Camera", which is stored as a single folder entry
                                // with a null file part.
                                String folderPath = photo.substring(0,
                                       photo.lastIndexOf("/"));
                                ArrayList<AlbumPath> photosPath = new ArrayList<AlbumPath>();
                                photosPath.add(new AlbumPath(folderPath, null));

                                mSelectPhotoAlbumPref.setValue(Integer
                                        .toString(2));
                                mSelectPhotoAlbumPref.setSummary(albumName);
                                setSelectAlbum(this, albumName, photosPath);
                            }
                        }
                    } finally {
                        if (cur != null) {
                            cur.close();
                        }
                    }
                }
            }
            break;
        }
    }

    /**
     * Called from both onCreate and onPreferenceChange, so the interval preference is enabled only
     * while the effect type equals EFFECT_ANIMATION.
     */
    private void setEnableTimeInterval(int effectType) {
        mTimeIntervalPref.setEnabled(effectType == EFFECT_ANIMATION);
    }

    private void setEnableScroll(int effectType) {
    	mEnableScrollPref.setEnabled(effectType == EFFECT_ANIMATION);
    }

    /**
     * Queries the content resolver for the DATA column of the URI. Returns null when the cursor is
     * null or empty, and closes the cursor even if getColumnIndexOrThrow throws.
     */
    public String getRealPathFromUri(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String result = null;

        Cursor cursor = getContentResolver().query(contentUri, proj, null,
                null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor
                        .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                result = cursor.getString(column_index);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Different gallery versions have different activities to pick albums,
     * so the version is detected first.
     */
    private void checkGalleryAppVersion() {
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(ASUS_EPHOTO_PACKAGE_NAME, 0);

            int galleryVersion = pInfo.versionCode;
            // Traced values: a versionCode of 5500000 gives false, 6100000 gives true, and exactly
            // 6000000 or anything up to 5000000 falls to the else branch and gives false.
            if (5000000 < galleryVersion && galleryVersion < 6000000) {
                mIsGalleryV6 = false;
            } else if (galleryVersion > 6000000) {
                mIsGalleryV6 = true;
            } else {
                mIsGalleryV6 = false;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The flag keeps its default false, so the picker intents still target the alias
            // component. Starting them may then fail, which onPreferenceChange catches.
            Log.w(TAG, "Gallery not found");
        }
    }

}
