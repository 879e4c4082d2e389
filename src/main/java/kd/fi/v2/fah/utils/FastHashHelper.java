/*
 * Computes 64-bit checksums of byte arrays and object rows, and turns object arrays into bytes.
 * hash and batchGenHash feed bytes through xxHash64 with the same fixed seed; the first uses one
 * shared streaming hash under a lock, the second a private one per call. getHashCode and
 * javaHashCode instead fold element hashCode values with a multiply-by-31 rule. The toByteArray
 * methods use Java serialization. The toByteArrayFast methods write fixed-width values into a
 * ByteBuffer.
 */
package kd.fi.v2.fah.utils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.function.BiConsumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.bd.util.DebugTrace;

import net.jpountz.xxhash.StreamingXXHash64;
import net.jpountz.xxhash.XXHashFactory;

/**
 * 基于xxhash实现的64位hash
 */
public class FastHashHelper {
	private static final XXHashFactory factory = XXHashFactory.fastestInstance();
	/**
	 * One streaming hash is shared by every caller of hash(byte[]). Its state is reset before each
	 * call, so each result depends only on that call's bytes.
	 */
	private static final StreamingXXHash64 hash64 = factory.newStreamingHash64(305419896);
	private static final Log logger = LogFactory.getLog(FastHashHelper.class);

	public static long hash(byte[] src) {
		// src must be non-null; the whole array is hashed.
		return hash(src, 0, src.length);
	}

	private static long hash(byte[] src, int offset, int length) {
		// reset, update and getValue must run as one unit on the shared hash, so concurrent
		// callers are serialized here.
		synchronized (hash64) {
			hash64.reset();
			hash64.update(src, offset, length);
			long value = hash64.getValue();
			return value;
		}
	}

	/**
	 * Uses javaHashCode, not xxHash, so the result matches javaHashCode(src) for the same input.
	 */
	public static long getHashCode(Object[] src){
		//此处使用JAVA原生hash算法
		long hashCode = javaHashCode(src);
		if(DebugTrace.enable()){
			//调试时输出源输入
			logger.info("FastHashHelper_getHashCode, hashCode: {}, src: {}", hashCode, Arrays.asList(src));
		}
		return hashCode;
	}

	public static void batchGenHash(Iterator<Object[]> source, BiConsumer<Integer, Long> consumer) throws IOException {
		if(source == null || consumer == null){
			return;
		}

		// A new hash instance per call, so batches do not share state. It is reset before each
		// row, so each emitted value covers only that row.
		StreamingXXHash64 _hash64 = factory.newStreamingHash64(305419896);
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
		try {
			// index is advanced before the null check, so reported indices keep source positions:
			// rows [a, null, b] give callbacks for 0 and 2.
			int index = -1;
			Object[] buf;
			while (source.hasNext()) {
				index++;

				buf = source.next();
				if(buf == null){
					continue;
				}

				for (int i = 0; i < buf.length; i++) {
					objectStream.writeObject(buf[i]);
				}

				// Flushing pushes any block data still buffered in the object stream into
				// byteStream before its bytes are read.
				objectStream.flush();
				byte[] bytes = byteStream.toByteArray();
				_hash64.reset();
				_hash64.update(bytes, 0, bytes.length);
				consumer.accept(index, _hash64.getValue());
				// byteStream.reset empties the collected bytes; objectStream.reset drops
				// back-references, so an object repeated in a later row is written in full again
				// instead of as a handle to an earlier row.
				byteStream.reset();
				objectStream.reset();
			}
		} finally {
			closeCloseable(byteStream);
			closeCloseable(objectStream);
		}
	}

	public static void closeCloseable(Closeable target) {

		if (target != null) {
			try {
				target.close();
			} catch (IOException e) {

				// Wraps the checked IOException so callers need not declare it.
				throw new RuntimeException(e);
			}
		}

	}


	/**
	 * 对数据对象做JAVA基础的hash校验码计算，用于判定数据对象是否变化（区别于hash唯一键值）
	 */
	public static long javaHashCode(Object[] src) {
		return javaHashCode(src, null);
	}

	/**
	 * 对数据对象做JAVA基础的hash校验码计算，用于判定数据对象是否变化（区别于hash唯一键值）
	 *
	 * @param useColumnPos 指定输入对象中位于数据对象推荐下映射数据对象实际使用的字段index数组，用于多余数据字段变动不重复对比
	 */
	public static long javaHashCode(Object[] src, int[] useColumnPos) {
		// A null array and an empty array both give 0.
		if (src == null) {
			return 0L;
		}
		// Starts at 0 and accumulates in a long: for {1, 2} with Integer elements, 31*(31*0+1)+2 =
		// 33.
		long result = 0;
		Object element;
		if (useColumnPos != null) {
			// Only the listed positions count, in the given order: {1, 2} with useColumnPos {1}
			// gives 2.
			for (int pos : useColumnPos) {
				element = src[pos];
				result = 31 * result + (element == null ? 0 : element.hashCode());
			}
		} else {
			for (Object element2 : src) {
				result = 31 * result + (element2 == null ? 0 : element2.hashCode());
			}
		}

		return result;
	}

	public static byte[] toByteArray(Object[] objects, int numElements) {
		if (objects == null) {
			return null;
		}
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		try {
			ObjectOutputStream objectStream = new ObjectOutputStream(byteStream);
			// Only the first numElements entries are written; a count above the array length
			// throws inside the try and is rethrown as a RuntimeException.
			for (int i = 0; i < numElements; i++) {
				objectStream.writeObject(objects[i]);
			}
			objectStream.flush();
			objectStream.close();

			return byteStream.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}


	public static byte[] toByteArray(Object[] objects) {
		if (objects == null) {
			return null;
		}
		return toByteArray(objects, objects.length);

	}


	public static byte[] toByteArrayFast(Integer[] objects) {
		return toByteArrayFast(objects, (byteBuffer, val) -> {
			byteBuffer.putInt(val);
		});
	}

	protected static byte[] toByteArrayFast(Long[] objects) {
		return toByteArrayFast(objects, (byteBuffer, val) -> {
			byteBuffer.putLong(val);
		});
	}

	public static byte[] toByteArrayFast(Double[] objects) {
		return toByteArrayFast(objects, (byteBuffer, val) -> {
			byteBuffer.putDouble(val);
		});
	}

	public static byte[] toByteArrayFast(Short[] objects) {
		return toByteArrayFast(objects, (byteBuffer, val) -> {
			byteBuffer.putShort(val);
		});

	}

	public static byte[] toByteArrayFast(Float[] objects) {
		return toByteArrayFast(objects, (byteBuffer, val) -> {
			byteBuffer.putFloat(val);
		});

	}

	public static byte[] toByteArrayFast(Character[] objects) {
		return toByteArrayFast(objects, (byteBuffer, val) -> {
			byteBuffer.putChar(val);
		});

	}

	public static byte[] toByteArrayFast(Boolean[] objects) {
		return toByteArrayFast(objects, (byteBuffer, val) -> {
			byteBuffer.put((byte) (val ? 1 : 0));
		});

	}

	public static byte[] toByteArrayFast(Date[] objects) {
		return toByteArrayFast(objects, (byteBuffer, val) -> {
			// Each date is stored as its epoch milliseconds.
			byteBuffer.putLong(val.getTime());
		});
	}

	/**
	 * 将基础数组类型转化为二进制字节数组，加速hash合并
	 */
	public static <T> byte[] toByteArrayFast(T[] objects, BiConsumer<ByteBuffer, T> convert) {
		if (objects == null) {
			return null;
		}
		// Eight bytes per element, the widest put used by these overloads; narrower types leave
		// zero bytes at the end, so Integer[]{1, 2} returns 16 bytes, of which 8 carry values.
		ByteBuffer buffer = ByteBuffer.allocate(objects.length * 8);
		for (T object : objects) {
			convert.accept(buffer, object);
		}
		return buffer.array();
	}


}
