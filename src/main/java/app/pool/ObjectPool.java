package app.pool;

import androidx.annotation.Nullable;

/**
 * Pool values in an array.
 *
 * @param <T> the type.
 */
public final class ObjectPool<T> {
  /** The collection of all objects. */
  public final Object[] items;
  /** The current size. */
  public int size;

  /**
   * Create a new {@link ObjectPool}.
   *
   * @param maxSize the max size of the array.
   */
  public ObjectPool(final int maxSize) {
    if (maxSize <= 0) {
      throw new IllegalArgumentException("The max pool size must be > 0");
    }
    items = new Object[maxSize];
  }

  /**
   * Acquire an instance from the pool.
   *
   * @return the instance or {@code null}.
   */
  @Nullable
  public T acquire() {
    // The last released instance is the first acquired. The slot is cleared so the pool keeps no
    // reference to an instance it handed out.
    if (size > 0) {
      final int index = size - 1;
      final T instance = (T) items[index];
      items[index] = null;
      size--;
      return instance;
    }

    return null;
  }

  /**
   * Return an instance to the pool.
   *
   * @param instance the instance.
   */
  public void release(final Object instance) {
    boolean contains = false;
    // This is an identity check over pooled items only. Releasing the same instance twice without
    // acquiring it in between throws.
    for (int i = 0; i < size; i++) {
      if (items[i] == instance) {
        contains = true;
        break;
      }
    }
    if (contains) {
      throw new IllegalStateException("Already in the pool!");
    }
    // When the pool is full, the instance is dropped without error.
    if (size < items.length) {
      items[size] = instance;
      size++;
    }
  }
}
