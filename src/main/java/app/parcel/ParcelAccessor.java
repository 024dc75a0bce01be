package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.collection.ArrayMap;

import java.lang.reflect.Method;

/**
 * Provide access to the internal of a {@link Parcel}.
 */
public final class ParcelAccessor extends ParcelCodec {
  /** The {@link Parcel} which is accessed. */
  public final Parcel parcel;
  /** The end position of the section. */
  public final int endPos;
  /** The current read position. */
  public int readPos;
  /** The start positions of the sections by key. */
  public final SparseIntArray positions = new SparseIntArray();
  /** The key of the currently open section. */
  public int markerKey = -1;
  /** The current read key. */
  public int currentKey = -1;
  /** The indent as a string of whitespaces. */
  public final String indent;
  /** The start position of the section. */
  public final int startPos;

  /**
   * Create a new {@link ParcelAccessor} instance, with empty maps.
   *
   * @param parcel the {@link Parcel} which is accessed.
   */
  public ParcelAccessor(final Parcel parcel) {
    // Covers the parcel from its current position to its data size, with no indent and new method
    // and class maps.
    this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new ArrayMap<>(),
        new ArrayMap<>(), new ArrayMap<>()
    );
  }

  /**
   * Create a new {@link ParcelAccessor} for a section inside a {@link Parcel}.
   *
   * @param parcel     the {@link Parcel} which is accessed.
   * @param start      the start position of the section inside the {@link Parcel}.
   * @param end        the end position of the section inside the {@link Parcel}.
   * @param indent     the indent as a string of whitespaces.
   * @param writeCalls the method map for writing.
   * @param readCalls  the method map for reading.
   * @param classes    the class map.
   */
  public ParcelAccessor(
      final Parcel parcel, final int start, final int end, final String indent,
      final ArrayMap<String, Method> writeCalls, final ArrayMap<String, Method> readCalls,
      final ArrayMap<String, Class> classes) {
    super(writeCalls, readCalls, classes);
    this.parcel = parcel;
    startPos = start;
    endPos = end;
    readPos = start;
    this.indent = indent;
  }

  /**
   * Get a copy for nested data.
   *
   * @return the copy.
   */
  @Override
  @NonNull
  public ParcelAccessor copy() {
    // The nested accessor starts at the parcel's current position. Its end is this section's end
    // until something has been read here. After that its end is readPos, the start of the section
    // after the current one.
    return new ParcelAccessor(parcel, parcel.dataPosition(),
        readPos == startPos ? endPos : readPos, indent + "  ", writeCalls,
        readCalls, classes
    );
  }

  @Override
  public boolean readBoolean() {
    // Any non-zero int reads as true, which matches the 1 or 0 written by writeBoolean.
    return parcel.readInt() != 0;
  }

  @Override
  @Nullable
  public byte[] readByteArray() {
    // This reads the length prefix written by writeByteArray, where -1 marks null.
    // Parcel.readByteArray then checks its own stored length against this array's size, so the two
    // prefixes must agree.
    final int length = parcel.readInt();
    if (length < 0) {
      return null;
    }
    final byte[] bytes = new byte[length];
    parcel.readByteArray(bytes);
    return bytes;
  }

  @Nullable
  @Override
  public CharSequence readCharSequence() {
    return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
  }

  @Override
  public boolean seekKey(final int key) {
    while (readPos < endPos) {
      if (currentKey == key) {
        return true;
      }
      // Keys are compared as decimal strings, so sections must be written in that order. Seeking
      // 12 stops at key 3, because "3" sorts after "12".
      if (String.valueOf(currentKey).compareTo(String.valueOf(key)) > 0) {
        return false;
      }
      // Each section starts with its length, then its key. The length is counted from the section
      // start and includes this 8-byte header. After these reads the parcel is at the section's
      // payload and readPos is at the next section.
      parcel.setDataPosition(readPos);
      final int length = parcel.readInt();
      currentKey = parcel.readInt();
      readPos += length;
    }
    // The last section read can still hold the key after the range runs out.
    return currentKey == key;
  }

  @Override
  public int readInt() {
    return parcel.readInt();
  }

  @Nullable
  @Override
  public <T extends Parcelable> T readParcelable() {
    // Creators are looked up with the class loader of this class.
    return parcel.readParcelable(ParcelAccessor.class.getClassLoader());
  }

  @Nullable
  @Override
  public String readString() {
    return parcel.readString();
  }

  @Override
  public void startSection(final int key) {
    // Sections do not nest within one accessor, because starting one closes the open section. The
    // 0 is a placeholder that endSection replaces with the length.
    endSection();
    markerKey = key;
    positions.put(key, parcel.dataPosition());
    writeInt(0);
    writeInt(key);
  }

  @Override
  public void writeBoolean(final boolean value) {
    parcel.writeInt(value ? 1 : 0);
  }

  @Override
  public void writeByteArray(@Nullable final byte[] bytes) {
    if (bytes != null) {
      parcel.writeInt(bytes.length);
      parcel.writeByteArray(bytes);
    } else {
      parcel.writeInt(-1);
    }
  }

  @Override
  public void writeCharSequence(@Nullable final CharSequence cs) {
    TextUtils.writeToParcel(cs, parcel, 0);
  }

  @Override
  public void writeInt(final int value) {
    parcel.writeInt(value);
  }

  @Override
  public void writeParcelable(@Nullable final Parcelable object) {
    parcel.writeParcelable(object, 0);
  }

  @Override
  public void writeString(@Nullable final String string) {
    parcel.writeString(string);
  }

  /**
   * End a nested section by writing its length at its start.
   */
  public void endSection() {
    // Only a non-negative marker key is patched, and -1 means no section was started. A section
    // with 12 payload bytes gets length 20.
    if (markerKey >= 0) {
      final int startPos = positions.get(markerKey);
      final int newPos = parcel.dataPosition();
      parcel.setDataPosition(startPos);
      parcel.writeInt(newPos - startPos);
      // Restores the write position so later writes go after the section.
      parcel.setDataPosition(newPos);
    }
  }
}
