package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.MFRuntimeException;

import javax.management.JMException;
import javax.management.JMRuntimeException;
import javax.management.MBeanException;
import javax.management.RuntimeErrorException;
import javax.management.RuntimeMBeanException;
import javax.management.RuntimeOperationsException;

/**
 * Maps a failure to the JMX exception that a JMX client understands.
 */
public final class ExceptionMapper {
	private ExceptionMapper() {
	}

	/**
	 * JMX exceptions are thrown as they are; MFException and other checked exceptions become
	 * MBeanException; MFRuntimeException, IllegalArgumentException and IllegalStateException become
	 * RuntimeOperationsException with their message. Other runtime exceptions become
	 * RuntimeMBeanException, and errors RuntimeErrorException, only when their flag is true;
	 * otherwise this returns.
	 */
	public static void throwMappedException(Throwable t, boolean wrapRuntimeExceptions, boolean wrapErrors)
			throws Exception {
		if (t instanceof JMException || t instanceof JMRuntimeException) {
			throw (Exception) t;
		}
		if (t instanceof MFRuntimeException || t instanceof IllegalArgumentException ||
				t instanceof IllegalStateException) {
			throw new RuntimeOperationsException((RuntimeException) t, t.getMessage());
		}
		if (t instanceof RuntimeException) {
			if (wrapRuntimeExceptions)
				throw new RuntimeMBeanException((RuntimeException) t, t.getMessage());
			return;
		}
		if (t instanceof Exception) {
			throw new MBeanException((Exception) t, t.getMessage());
		}
		if (t instanceof Error && wrapErrors) {
			throw new RuntimeErrorException((Error) t, t.getMessage());
		}
	}
}
