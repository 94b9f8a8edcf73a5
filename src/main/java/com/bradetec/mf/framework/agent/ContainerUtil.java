package com.bradetec.mf.framework.agent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Helpers for objects that cross class loaders.
 */
public final class ContainerUtil {
	private ContainerUtil() {
	}

	/**
	 * Copies an object into a class loader: it is serialized and read back with its classes
	 * resolved through that loader. null, and objects that cannot be serialized, come back as they
	 * are.
	 */
	public static Object transferObject(Object object, final ClassLoader classLoader) throws Exception {
		if (object == null)
			return null;

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			out.close();
		} catch (IOException e) {
			// not serializable
			return object;
		}

		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				return Class.forName(desc.getName(), false, classLoader);
			}
		};
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
