package com.zalmerel.hiroyuki2.radiko.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * The player's state, shared by MainService and the screens through the "radiko_conf"
 * preferences. The state is one JSON value under "PREF_FILE_PLAYBACK_GSON", so each write reaches
 * the preference listeners under that key, and each read sees the latest write of any instance.
 * state: 1 downloaded list, 3 live, 4 single program.
 * mode: 10 ready, 11 loading or playing, 12 stopped.
 * The sort mode of the downloaded list (1 to 4) is kept apart, under "dl_sort".
 */
public class PlayBack {
    private static final String KEY_PLAYBACK = "PREF_FILE_PLAYBACK_GSON";
    private static final String KEY_SORT_MODE = "dl_sort";
    private static final Gson GSON = new Gson();

    private final SharedPreferences pref;
    private SharedPreferences.OnSharedPreferenceChangeListener listener;

    // The stored JSON value. A program id of -1 means no program.
    private static class State {
        int state;
        int mode = 12;
        long prgId = -1;
        String mediaKey;
        boolean playing;
        float speed = 1.0f;
    }

    public PlayBack(Context context) {
        pref = context.getSharedPreferences("radiko_conf", Context.MODE_PRIVATE);
    }

    private State read() {
        String json = pref.getString(KEY_PLAYBACK, null);
        return json == null ? new State() : GSON.fromJson(json, State.class);
    }

    private void write(State s) {
        pref.edit().putString(KEY_PLAYBACK, GSON.toJson(s)).apply();
    }

    /**
     * At app start nothing plays: the flag is cleared and the mode is 12. The last program and
     * state stay, so play can resume them.
     */
    public void initialize() {
        State s = read();
        s.playing = false;
        s.mode = 12;
        write(s);
    }

    public int state() {
        return read().state;
    }

    public int mode() {
        return read().mode;
    }

    public long programId() {
        return read().prgId;
    }

    /**
     * The station id of the live program, set with state 3.
     */
    public String mediaKey() {
        return read().mediaKey;
    }

    public boolean isPlaying() {
        return read().playing;
    }

    public void setPlaying(boolean playing) {
        State s = read();
        s.playing = playing;
        write(s);
    }

    public void changeMode(int mode) {
        State s = read();
        s.mode = mode;
        write(s);
    }

    public void set(boolean playing, int mode) {
        State s = read();
        s.playing = playing;
        s.mode = mode;
        write(s);
    }

    public void set(long prgId, int mode) {
        State s = read();
        s.prgId = prgId;
        s.mode = mode;
        write(s);
    }

    /**
     * Live playback of a stored program: the state becomes 3.
     */
    public void set(int mode, String mediaKey, long prgId) {
        setPlayState(3, mode, mediaKey, prgId);
    }

    public void setPlayState(int state, int mode, long prgId) {
        State s = read();
        s.state = state;
        s.mode = mode;
        s.prgId = prgId;
        write(s);
    }

    public void setPlayState(int state, int mode, String mediaKey, long prgId) {
        State s = read();
        s.state = state;
        s.mode = mode;
        s.mediaKey = mediaKey;
        s.prgId = prgId;
        write(s);
    }

    /**
     * Live playback of a station was requested: state 3, mode 11.
     */
    public void play(String stationId) {
        State s = read();
        s.state = 3;
        s.mode = 11;
        s.mediaKey = stationId;
        write(s);
    }

    public float getSpeed() {
        return read().speed;
    }

    public void setSpeed(float speed) {
        State s = read();
        s.speed = speed;
        write(s);
    }

    /**
     * A value that is not a sort mode (such as an old view id) reads as 1.
     */
    public int getSortMode() {
        return resolveSortMode(pref.getInt(KEY_SORT_MODE, 1));
    }

    public void saveSortMode(int sortMode) {
        pref.edit().putInt(KEY_SORT_MODE, sortMode).apply();
    }

    /**
     * Sort modes run from 1 to 4; anything else becomes 1.
     */
    public int resolveSortMode(int sortMode) {
        return sortMode >= 1 && sortMode <= 4 ? sortMode : 1;
    }

    /**
     * The listener also hears the other "radiko_conf" keys. Paired with release().
     */
    public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener l) {
        listener = l;
        pref.registerOnSharedPreferenceChangeListener(l);
    }

    public void release() {
        if (listener != null) pref.unregisterOnSharedPreferenceChangeListener(listener);
        listener = null;
    }
}
