/*
 * An abstract base for reading and writing typed values in keyed sections. It keeps three
 * name-keyed maps, two of reflective methods and one of classes, that subclasses receive at
 * construction. The abstract methods pair up as reads and writes for six types: booleans, byte
 * arrays, char sequences, ints, parcelables and strings. Alongside them sit key seeking, section
 * starting and copying.
 */
package app.parcel;

import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Reads and writes keyed sections of values; {@link ParcelAccessor} does it over a Parcel.
 */
public abstract class ParcelCodec {
  /** The method map for writing. */
  public final ArrayMap<String, Method> writeCalls;
  /** The method map for reading. */
  public final ArrayMap<String, Method> readCalls;
  /** The class map. */
  public final ArrayMap<String, Class> classes;

  /**
   * Each map is stored by reference as passed, with no copy and no null check. A subclass, and any
   * copy that passes the same maps on, therefore shares their contents.
   */
  protected ParcelCodec(
      final ArrayMap<String, Method> writeCalls, final ArrayMap<String, Method> readCalls,
      final ArrayMap<String, Class> classes) {
    this.writeCalls = writeCalls;
    this.readCalls = readCalls;
    this.classes = classes;
  }

  @NonNull
  public abstract ParcelCodec copy();

  /**
   * Reports through its boolean whether the key was found, so a caller can test this before
   * reading a section.
   */
  public abstract boolean seekKey(int key);

  public abstract void startSection(int key);

  public abstract boolean readBoolean();

  @Nullable
  public abstract byte[] readByteArray();

  @Nullable
  public abstract CharSequence readCharSequence();

  public abstract int readInt();

  @Nullable
  public abstract <T extends Parcelable> T readParcelable();

  @Nullable
  public abstract String readString();

  public abstract void writeBoolean(boolean value);

  public abstract void writeByteArray(@Nullable byte[] bytes);

  public abstract void writeCharSequence(@Nullable CharSequence cs);

  public abstract void writeInt(int value);

  public abstract void writeParcelable(@Nullable Parcelable object);

  public abstract void writeString(@Nullable String string);
}
