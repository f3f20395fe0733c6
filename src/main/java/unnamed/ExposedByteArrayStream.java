/*
 * A ByteArrayOutputStream that hands out its backing array through getBuffer; only bytes 0 to
 * size()-1 are valid, and growing replaces the array, so an earlier reference misses later writes.
 */
package unnamed;

import java.io.ByteArrayOutputStream;

public final class ExposedByteArrayStream extends ByteArrayOutputStream
{
	public final byte[] getBuffer()
	{
		return this.buf;
	}

	public final void write(int value)
	{
		int newCount;
		this.ensureCapacity(newCount = this.count + 1);
		this.buf[this.count] = (byte) value;
		this.count = newCount;
	}

	public final void write(byte[] data, int offset, int length)
	{
		// The last test catches an offset + length sum that overflows int.
		if (offset < 0 || offset > data.length || length < 0 || offset + length > data.length || offset + length < 0)
		{
			throw new IndexOutOfBoundsException();
		}
		else if (length == 0)
		{
			return;
		}
		else
		{
			int newCount;
			this.ensureCapacity(newCount = this.count + length);
			System.arraycopy(data, offset, this.buf, this.count, length);
			this.count = newCount;
			return;
		}
	}

	private void ensureCapacity(int minCapacity)
	{
		if (minCapacity > this.buf.length)
		{
			byte[] newBuffer;
			try
			{
				// Doubles the array, or grows to the exact need if that is larger; if doubling
				// runs out of memory, it retries with only 1024 spare bytes.
				newBuffer = new byte[Math.max(this.buf.length << 1, minCapacity)];
			}
			catch (OutOfMemoryError e)
			{
				newBuffer = new byte[minCapacity + 1024];
			}
			System.arraycopy(this.buf, 0, newBuffer, 0, this.count);
			this.buf = newBuffer;
		}
	}
}
