/*
 * Robolectric tests of two helpers. ObjectPool hands back the most recently released object and
 * holds at most its capacity. ParcelAccessor writes values into int-keyed sections of a Parcel and
 * later seeks to a section by its key.
 */
package com.soldaro.openftpc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.parcel.ParcelAccessor;
import app.pool.ObjectPool;

@RunWith(RobolectricTestRunner.class)
public class LibTest {
    @Test
    public void poolHandsBackLastReleasedAndRefusesDoubleRelease() {
        ObjectPool<String> pool = new ObjectPool<>(2);
        assertNull(pool.acquire());
        String a = "a", b = "b", c = "c";
        pool.release(a);
        // Releasing an object already held in the pool throws.
        assertThrows(IllegalStateException.class, () -> pool.release(a));
        pool.release(b);
        // The pool already holds two, so c is not kept: acquire yields b, then a, then null.
        pool.release(c);
        assertSame(b, pool.acquire());
        assertSame(a, pool.acquire());
        assertNull(pool.acquire());
        assertThrows(IllegalArgumentException.class, () -> new ObjectPool<String>(0));
    }

    @Test
    public void parcelSectionsAreFoundByKeyAndReadBack() {
        Parcel parcel = Parcel.obtain();
        ParcelAccessor writer = new ParcelAccessor(parcel);
        // Values written after startSection belong to that key until the next startSection or
        // endSection.
        writer.startSection(1);
        writer.writeString("one");
        writer.writeBoolean(true);
        writer.startSection(2);
        writer.writeByteArray(null);
        writer.writeByteArray(new byte[]{4, 5});
        writer.writeCharSequence("cs");
        writer.startSection(3);
        writer.writeInt(42);
        writer.endSection();

        parcel.setDataPosition(0);
        ParcelAccessor reader = new ParcelAccessor(parcel);
        // The reader can jump straight to section 2 without reading section 1.
        assertTrue(reader.seekKey(2));
        assertNull(reader.readByteArray());
        assertArrayEquals(new byte[]{4, 5}, reader.readByteArray());
        assertEquals("cs", reader.readCharSequence().toString());
        assertTrue(reader.seekKey(3));
        assertEquals(42, reader.readInt());
        // After section 3 has been read, key 1 is not found; a new reader from position 0 finds
        // it.
        assertFalse(reader.seekKey(1));

        parcel.setDataPosition(0);
        ParcelAccessor again = new ParcelAccessor(parcel);
        assertTrue(again.seekKey(1));
        assertEquals("one", again.readString());
        assertTrue(again.readBoolean());
        assertFalse(again.seekKey(4));
        parcel.recycle();
    }
}
