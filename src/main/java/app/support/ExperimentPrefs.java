/*
 * Keeps named key-value stores in memory, one instance per name, each backed by a file under
 * files/ab. Edits change the string and long maps at once; commit only counts the edit and, unless
 * a flush is pending, posts a FlushTask after 100 ms that runs flushRunnable in the background.
 * flushRunnable compares edit and saved counts, snapshots both maps under the instance lock,
 * serializes them and replaces the file through a temporary copy. A store is loaded from its file
 * on first access, or imported once from the matching platform SharedPreferences file.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.appbrain.e.CodedInputStream;
import com.appbrain.e.CodedOutputStream;
import com.appbrain.e.ProtoException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A SharedPreferences-like store backed by a file. Edits are kept in memory
 * and flushed to the file in the background.
 */
public final class ExperimentPrefs {
  private static final HashMap<String, ExperimentPrefs> instances = new HashMap<String, ExperimentPrefs>();
  private final Map<String, String> strings = new HashMap<String, String>();
  private final Map<String, Long> longs = new HashMap<String, Long>();
  /**
   * True from the first commit until FlushTask runs, so a burst of commits posts a single flush.
   */
  final AtomicBoolean flushScheduled = new AtomicBoolean();
  /**
   * editCount counts commits; savedCount holds the count written by the last successful save and
   * starts at -1, so the first flush always writes.
   */
  private final AtomicInteger editCount = new AtomicInteger(0);
  private final AtomicInteger savedCount = new AtomicInteger(-1);
  private final File file;

  /**
   * Marks the end of the string section and of the long section in the file. No key may equal it,
   * because load ends a section at the first key that does.
   */
  private static final String STRING_LONG_CHANGE_STRING = "~~%%!!";

  Runnable flushRunnable = new Runnable() {
    @Override
    public void run() {
      try {
        File targetFile = file;
        // The savedCount lock lets only one save run at a time, so two flushes can't interleave
        // writes to the same temporary file.
        synchronized (savedCount) {
          // The count is read before the snapshot, so a commit landing later raises editCount
          // above the saved value and the next flush writes again. Example: two commits give 2,
          // the save records 2, and a rerun with no new commit returns here.
          int editCountAtMomentOfSave = editCount.get();
          if (editCountAtMomentOfSave <= savedCount.get()) {
            // Nothing changed since the last save
            return;
          }
          ByteArrayOutputStream bos = new ByteArrayOutputStream(32 * 1024);
          CodedOutputStream cos = CodedOutputStream.newInstance(bos, 128);
          Map<String, String> stringsCopy;
          Map<String, Long> longsCopy;
          // Copies under the instance lock so puts from other threads can't change the maps while
          // they are being written.
          synchronized (ExperimentPrefs.this) {
            stringsCopy = new HashMap<String, String>(strings);
            longsCopy = new HashMap<String, Long>(longs);
          }
          // Layout: string key and value pairs, the marker, string keys each followed by an int64
          // value, then the marker again.
          for (Map.Entry<String, String> entry : stringsCopy.entrySet()) {
            cos.writeString(entry.getKey());
            cos.writeString(entry.getValue());
          }
          cos.writeString(STRING_LONG_CHANGE_STRING);
          for (Map.Entry<String, Long> entry : longsCopy.entrySet()) {
            cos.writeString(entry.getKey());
            cos.writeInt64(entry.getValue());
          }
          cos.writeString(STRING_LONG_CHANGE_STRING);
          cos.flush();
          bos.close();
          byte[] bytes = bos.toByteArray();
          File tempFile = new File(targetFile.getPath() + ".tmp");
          writeBytes(tempFile, bytes);
          makeWritable(targetFile);

          boolean rename = tempFile.renameTo(targetFile);
          // If the rename fails, the target is deleted and the rename retried; if that also fails,
          // the bytes are written straight to the target.
          if (!rename) {
            DebugLog.log("rename " + tempFile + " to " + targetFile + " failed.");
            if (!targetFile.delete()) {
              DebugLog.log("unable to delete file " + targetFile);
            }
            if (!tempFile.exists()) {
              DebugLog.log("temp file is gone after failed rename " + tempFile);
            } else {
              rename = tempFile.renameTo(targetFile);
              if (rename) {
                DebugLog.log("rename succeeded after deleting target file");
              }
            }
            // Fall back to writing the target file directly.
            if (!rename) {
              DebugLog.log("writing file directly");
              writeBytes(targetFile, bytes);
            }
          }

          // Reached only after a write succeeded; an exception skips this, so the next scheduled
          // flush writes again.
          savedCount.set(editCountAtMomentOfSave);
        }
      } catch (Exception e) {
        DebugLog.logError("Couldn't write to " + file, e);
      }
    }
  };

  private ExperimentPrefs(File file) {
    this.file = file;
  }

  /**
   * Returns the single instance for a name, creating it on first use. The lookup, file load and
   * import all hold the instances lock, so callers for other names wait meanwhile.
   */
  public static ExperimentPrefs getInstance(String name, Context context) {
    synchronized (instances) {
      ExperimentPrefs result = instances.get(name);
      if (result == null) {
        File dir = new File(context.getFilesDir(), "ab");
        dir.mkdirs();
        File f = new File(dir, name + ".dat");
        result = new ExperimentPrefs(f);
        if (f.exists()) {
          result.load();
        } else {
          // Without a data file, a SharedPreferences XML file of the same name in the app's
          // shared_prefs directory is imported; with neither, the store starts empty.
          File sharedPrefsDir = new File(context.getFilesDir().getParent(), "shared_prefs");
          File oldFile = new File(sharedPrefsDir, name + ".xml");
          if (oldFile.exists()) {
            result.importFrom(context.getSharedPreferences(name, Context.MODE_PRIVATE));
          }
        }
        instances.put(name, result);
      }
      return result;
    }
  }

  /**
   * Ints and booleans become longs (true is 1, false 0); other types are logged and skipped. The
   * commit schedules a flush that writes the data file, which later startups load instead.
   */
  private synchronized void importFrom(SharedPreferences prefs) {
    for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
      Object val = entry.getValue();
      if (val instanceof String) {
        strings.put(entry.getKey(), (String) val);
      } else if (val instanceof Integer) {
        longs.put(entry.getKey(), (long) (Integer) val);
      } else if (val instanceof Long) {
        longs.put(entry.getKey(), (Long) val);
      } else if (val instanceof Boolean) {
        longs.put(entry.getKey(), (Boolean) val ? 1L : 0L);
      } else {
        DebugLog.log("Unhandled value type:  " + entry.getKey() + " " + val + " " + val.getClass());
      }
    }
    edit().commit();
  }

  private static void makeWritable(File file) {
    if (file.exists() && !file.canWrite()) {
      DebugLog.log("making file " + file + " writable.");
      file.setWritable(true);
    }
  }

  private static void writeBytes(File file, byte[] bytes) throws IOException {
    makeWritable(file);
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(file);
      fos.write(bytes);
    } finally {
      StreamUtil.close(fos);
    }
  }

  /**
   * Reads string pairs until the marker, then long pairs until the second marker. On a
   * ProtoException the file is deleted; entries read before any error stay in memory.
   */
  private void load() {
    InputStream is = null;
    try {
      is = new BufferedInputStream(new FileInputStream(file), 32 * 1024);
      CodedInputStream cis = CodedInputStream.newInstance(is);
      synchronized (this) {
        while (true) {
          String key = cis.readString();
          if (STRING_LONG_CHANGE_STRING.equals(key)) {
            break;
          }
          String value = cis.readString();
          strings.put(key, value);
        }
        while (true) {
          String key = cis.readString();
          if (STRING_LONG_CHANGE_STRING.equals(key)) {
            break;
          }
          long value = cis.readInt64();
          longs.put(key, value);
        }
      }
    } catch (Exception e) {
      DebugLog.logError("Error reading from " + file, e);
      if (e instanceof ProtoException) {
        // A corrupt file is deleted.
        try {
          file.delete();
        } catch (Exception e2) {
          // ignored
        }
      }
    } finally {
      StreamUtil.close(is);
    }
  }

  /**
   * Reads the long map only; values outside the int range keep their low 32 bits, so 4294967301
   * becomes 5.
   */
  public synchronized int getInt(String key, int defVal) {
    Long val = longs.get(key);
    if (val == null) {
      return defVal;
    }
    return val.intValue();
  }

  public synchronized long getLong(String key, long defVal) {
    Long val = longs.get(key);
    if (val == null) {
      return defVal;
    }
    return val;
  }

  /**
   * Put, remove and clear change the maps immediately and are visible to getters before commit;
   * commit and apply only schedule the write and always return true.
   */
  public SharedPreferences.Editor edit() {
    return new SharedPreferences.Editor() {
      @Override
      public void apply() {
        commit();
      }

      @Override
      public boolean commit() {
        editCount.incrementAndGet();
        if (flushScheduled.compareAndSet(false, true)) {
          MainThread.postDelayed(new FlushTask(ExperimentPrefs.this), 100);
        }
        return true;
      }

      @Override
      public SharedPreferences.Editor clear() {
        synchronized (ExperimentPrefs.this) {
          strings.clear();
          longs.clear();
          return this;
        }
      }

      @Override
      public SharedPreferences.Editor putBoolean(String key, boolean value) {
        synchronized (ExperimentPrefs.this) {
          longs.put(key, value ? 1L : 0L);
          return this;
        }
      }

      @Override
      public SharedPreferences.Editor putFloat(String key, float value) {
        synchronized (ExperimentPrefs.this) {
          // Stores the float's raw bit pattern; reading it back needs Float.intBitsToFloat on the
          // result of getInt.
          longs.put(key, (long) Float.floatToIntBits(value));
          return this;
        }
      }

      @Override
      public SharedPreferences.Editor putInt(String key, int value) {
        synchronized (ExperimentPrefs.this) {
          longs.put(key, (long) value);
          return this;
        }
      }

      @Override
      public SharedPreferences.Editor putLong(String key, long value) {
        synchronized (ExperimentPrefs.this) {
          longs.put(key, value);
          return this;
        }
      }

      @Override
      public SharedPreferences.Editor putString(String key, String value) {
        synchronized (ExperimentPrefs.this) {
          strings.put(key, value);
          return this;
        }
      }

      @Override
      public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
        throw new UnsupportedOperationException();
      }

      @Override
      public SharedPreferences.Editor remove(String key) {
        synchronized (ExperimentPrefs.this) {
          strings.remove(key);
          longs.remove(key);
          return this;
        }
      }
    };
  }

  public synchronized String getString(String key, String defaultValue) {
    String val = strings.get(key);
    return val != null ? val : defaultValue;
  }

  public synchronized boolean contains(String key) {
    return strings.containsKey(key) || longs.containsKey(key);
  }
}
