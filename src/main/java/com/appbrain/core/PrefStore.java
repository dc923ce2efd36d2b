/*
 * Stores each list or map of proto messages as one shared-preferences string under its preference
 * name, parsing it on first access through load and rewriting the whole string through save after
 * each change. Lists are written as Base64 entries joined by newlines, and maps as newline-joined
 * lines of a key, a space and a Base64 value. Both loaders parse each entry with decodeProto,
 * which turns blank or unparsable entries into null; the loaders skip those, so one damaged line
 * loses only its own entry. Lists are capped at 32 entries by dropping from the front, and maps
 * have no cap.
 */
package com.appbrain.core;

import android.util.Base64;

import app.support.AppContext;
import app.support.DebugLog;
import com.appbrain.proto.ProtoParser;
import com.appbrain.proto.ProtoWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

/**
 * Classes for storing a lot of data in shared preferences. Loading and parsing is done lazily when the
 * collection is first accessed, every change is saved right away. The number of values in a list is limited.
 */
final class PrefStore {

    /**
     * After any add or any load the list holds at most maxSize entries, trimmed from index 0. On a
     * full list, add(x) drops the former first entry, while add(0, x) inserts x and then drops x
     * itself.
     */
    static final class PrefList implements List<ProtoWrapper> {
        private final int maxSize;
        private final ProtoParser parser;
        private final String prefName;
        /**
         * Null until the first call of any method, which runs load; every method reads or changes
         * this in-memory copy.
         */
        private List<ProtoWrapper> list;

        /**
         * Creates a new pref list with the given preference name and proto parser.
         */
        PrefList(String prefName, ProtoParser parser) {
            this.prefName = prefName;
            this.parser = parser;
            maxSize = 32;
        }

        @Override
        public void add(int arg0, ProtoWrapper arg1) {
            load();
            list.add(arg0, arg1);
            enforceMaxSize("add_index");
            save();
        }

        @Override
        public boolean add(ProtoWrapper arg0) {
            load();
            boolean result = list.add(arg0);
            enforceMaxSize("add");
            save();
            return result;
        }

        @Override
        public boolean addAll(int arg0, Collection<? extends ProtoWrapper> arg1) {
            load();
            // List.addAll returns false when nothing was added, such as for an empty collection,
            // and then no write happens.
            if (list.addAll(arg0, arg1)) {
                enforceMaxSize("addAll");
                save();
                return true;
            }
            return false;
        }

        @Override
        public boolean addAll(Collection<? extends ProtoWrapper> arg0) {
            load();
            if (list.addAll(arg0)) {
                enforceMaxSize("addAll");
                save();
                return true;
            }
            return false;
        }

        @Override
        public void clear() {
            load();
            // Saves an empty string, which loads back as an empty list because the single blank
            // entry is skipped.
            list.clear();
            save();
        }

        @Override
        public boolean contains(Object arg0) {
            load();
            return list.contains(arg0);
        }

        @Override
        public boolean containsAll(Collection<?> arg0) {
            load();
            return list.containsAll(arg0);
        }

        @Override
        public ProtoWrapper get(int arg0) {
            load();
            return list.get(arg0);
        }

        @Override
        public int indexOf(Object arg0) {
            load();
            return list.indexOf(arg0);
        }

        @Override
        public boolean isEmpty() {
            load();
            return list.isEmpty();
        }

        @Override
        public Iterator<ProtoWrapper> iterator() {
            load();
            return list.iterator();
        }

        @Override
        public int lastIndexOf(Object arg0) {
            load();
            return list.lastIndexOf(arg0);
        }

        @Override
        public ListIterator<ProtoWrapper> listIterator() {
            load();
            return list.listIterator();
        }

        @Override
        public ListIterator<ProtoWrapper> listIterator(int arg0) {
            load();
            return list.listIterator(arg0);
        }

        @Override
        public ProtoWrapper remove(int arg0) {
            load();
            // Removing by index always writes, while remove(Object) below writes only when an
            // element was found.
            ProtoWrapper ret = list.remove(arg0);
            save();
            return ret;
        }

        @Override
        public boolean remove(Object arg0) {
            load();
            if (list.remove(arg0)) {
                save();
                return true;
            }
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> arg0) {
            load();
            if (list.removeAll(arg0)) {
                save();
                return true;
            }
            return false;
        }

        @Override
        public boolean retainAll(Collection<?> arg0) {
            load();
            if (list.retainAll(arg0)) {
                save();
                return true;
            }
            return false;
        }

        @Override
        public ProtoWrapper set(int arg0, ProtoWrapper arg1) {
            load();
            // set swaps one element in place, so the size cannot grow and the size cap is not
            // checked.
            ProtoWrapper ret = list.set(arg0, arg1);
            save();
            return ret;
        }

        @Override
        public int size() {
            load();
            return list.size();
        }

        @Override
        public List<ProtoWrapper> subList(int arg0, int arg1) {
            load();
            return list.subList(arg0, arg1);
        }

        @Override
        public Object[] toArray() {
            load();
            return list.toArray();
        }

        @Override
        public <T> T[] toArray(T[] arg0) {
            load();
            return list.toArray(arg0);
        }

        /**
         * Joins entries as, for two messages, "AAA\nBBB". NO_WRAP Base64 output contains no
         * newline, so the separator is unambiguous when load splits on it.
         */
        private void save() {
            StringBuilder out = new StringBuilder();
            for (ProtoWrapper pw : list) {
                if (out.length() > 0) {
                    out.append("\n");
                }
                out.append(Base64.encodeToString(pw.toByteArray(), Base64.NO_WRAP));
            }
            // Reading the holder makes sure the feature flags are initialized
            FeatureFlags featureFlags = FeatureFlags.Holder.INSTANCE;
            AppContext.apply(AppContext.getInstance().getPrefs().edit().putString(prefName, out.toString()));
        }

        private void load() {
            if (list == null) {
                list = new ArrayList<>();
                // Reading the holder makes sure the feature flags are initialized
                FeatureFlags featureFlags = FeatureFlags.Holder.INSTANCE;
                // An empty or missing preference splits into one blank entry, which decodeProto
                // turns into null, giving an empty list.
                String[] pref = AppContext.getInstance().getPrefs().getString(prefName, "").split("\n");
                for (String s : pref) {
                    ProtoWrapper pw = (ProtoWrapper) decodeProto(parser, s);
                    if (pw != null) {
                        list.add(pw);
                    }
                }
                // A stored string with more than 32 entries loads as its last 32.
                enforceMaxSize("init");
            }
        }

        /**
         * The from tag appears only in the warning, naming the operation that pushed the list past
         * the cap.
         */
        private void enforceMaxSize(String from) {
            if (list.size() > maxSize) {
                DebugLog.warn("Collection size was " + list.size() + ", > " + maxSize + " @" + from);
                list.size();
                // Removes the oldest elements, at the front, down to maxSize
                while (list.size() > maxSize) {
                    list.remove(0);
                }
            }
        }
    }

    /**
     * Keys must be non-empty and contain no space or newline to survive a reload: load splits each
     * line at its first space, so a key "a b" is read back as key "a" with an undecodable value,
     * and that entry is dropped.
     */
    static final class PrefMap implements Map<String, ProtoWrapper> {
        private final ProtoParser parser;
        private final String prefName;
        private Map<String, ProtoWrapper> map;

        /**
         * Creates a new pref map with the given preference name and proto parser.
         */
        PrefMap(String prefName, ProtoParser parser) {
            this.prefName = prefName;
            this.parser = parser;
        }

        @Override
        public void clear() {
            load();
            map.clear();
            save();
        }

        @Override
        public boolean containsKey(Object key) {
            load();
            return map.containsKey(key);
        }

        @Override
        public boolean containsValue(Object value) {
            load();
            return map.containsValue(value);
        }

        @Override
        public Set<Entry<String, ProtoWrapper>> entrySet() {
            load();
            return map.entrySet();
        }

        @Override
        public ProtoWrapper get(Object key) {
            load();
            return map.get(key);
        }

        @Override
        public boolean isEmpty() {
            load();
            return map.isEmpty();
        }

        @Override
        public Set<String> keySet() {
            load();
            return map.keySet();
        }

        @Override
        public ProtoWrapper put(String name, ProtoWrapper value) {
            load();
            // put and remove write the preference on every call, even when the map did not change.
            ProtoWrapper ret = map.put(name, value);
            save();
            return ret;
        }

        @Override
        public void putAll(Map<? extends String, ? extends ProtoWrapper> arg0) {
            load();
            map.putAll(arg0);
            save();
        }

        @Override
        public ProtoWrapper remove(Object key) {
            load();
            ProtoWrapper ret = map.remove(key);
            save();
            return ret;
        }

        @Override
        public int size() {
            load();
            return map.size();
        }

        @Override
        public Collection<ProtoWrapper> values() {
            load();
            return map.values();
        }

        /**
         * Writes each entry as "key Base64", one per line, in HashMap iteration order.
         */
        private void save() {
            StringBuilder out = new StringBuilder();
            for (Entry<String, ProtoWrapper> e : map.entrySet()) {
                if (out.length() > 0) {
                    out.append("\n");
                }
                out.append(e.getKey());
                out.append(" ");
                out.append(Base64.encodeToString(e.getValue().toByteArray(),
                        Base64.NO_WRAP));
            }
            // Reading the holder makes sure the feature flags are initialized
            FeatureFlags featureFlags = FeatureFlags.Holder.INSTANCE;
            AppContext.apply(AppContext.getInstance().getPrefs().edit().putString(prefName, out.toString()));
        }

        private void load() {
            if (map == null) {
                map = new HashMap<>();
                // Reading the holder makes sure the feature flags are initialized
                FeatureFlags featureFlags = FeatureFlags.Holder.INSTANCE;
                String[] pref = AppContext.getInstance().getPrefs().getString(prefName, "").split("\n");
                for (String s : pref) {
                    // The limit of 2 splits only at the first space, so the Base64 part, which has
                    // no spaces, stays whole.
                    String[] saved = s.split(" ", 2);
                    if (saved.length == 2) {
                        ProtoWrapper pw = (ProtoWrapper) decodeProto(parser,
                                saved[1]);
                        // Lines with an empty key or a value that failed to decode are skipped.
                        if (saved[0].length() > 0 && pw != null) {
                            map.put(saved[0], pw);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for a blank or whitespace-only entry and for any parse or Base64 error, which
     * is logged; callers treat null as an entry to skip.
     */
    private static Object decodeProto(ProtoParser parser, String encoded) {
        if (encoded.trim().isEmpty()) {
            return null;
        }
        try {
            return parser.parseFrom(Base64.decode(encoded, Base64.NO_WRAP));
        } catch (Exception e) {
            DebugLog.warn("Couldn't decode proto in preflist "
                    + e.getMessage());
            return null;
        }
    }
}
