package com.talsaria.socket.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps an SLF4J Logger and puts logHeadstr in front of every message and format string.
 * String.concat throws NullPointerException for a null msg or format.
 */
public class Log {
	private String logHeadstr = "";
	/**
	 * Shared by every Log instance. While false, all debug calls are dropped whatever level SLF4J
	 * is set to.
	 */
	private static boolean debugStdout = false;

	/**
	 * Instance method, but it reads the static flag shared by all instances.
	 */
	public boolean isDebugStdout() {
		return debugStdout;
	}

	public static void setDebugStdout(boolean debugStdout) {
		Log.debugStdout = debugStdout;
	}

	public static Log getLog(Class<?> clz) {
		return new Log(clz.getName());
	}
	public static Log getLog(String name) {
		return new Log(name);
	}

	public static Log getLogger() {
		return getLog(Log.class);
	}

	private Logger _log = null;

	public Log(Class<?> clz) {
		_log = LoggerFactory.getLogger(clz);
	}
	public Log(String name) {
		_log = LoggerFactory.getLogger(name);
	}

	/** 提供一条消息给 debug 日志，消息的输出受到指定的消息级别的限制。 */
	public void debug(String msg) {
		// Output needs both this flag and SLF4J debug enabled for this logger.
		if(isDebugStdout()) {
			_log.debug(logHeadstr.concat(msg));
		}
	}

	/**
	 * 提供一条/多条消息给 debug 日志，消息的输出由 format 决定，并受到指定的消息级别的限制。
	 * 这种做法可以避免由字符串拼接带来的性能损失
	 */
	public void debug(String format, Object arg) {
		if(isDebugStdout()) {
			_log.debug(logHeadstr.concat(format), arg);
		}
	}

	/**
	 * 提供一条/多条消息给 debug 日志，消息的输出由 format 决定，并受到指定的消息级别的限制。
	 * 这种做法可以避免由字符串拼接带来的性能损失
	 */
	public void debug(String format, Object arg1,
	                                         Object arg2) {
		if(isDebugStdout()) {
			_log.debug(logHeadstr.concat(format), arg1, arg2);
		}

	}

	/**
	 * 提供一条/多条消息给 debug 日志，消息的输出由 format 决定，并受到指定的消息级别的限制。
	 * 这种做法可以避免由字符串拼接带来的性能损失
	 */
	public void debug(String format, Object[] argArray) {
		if(isDebugStdout()) {
			// The array is passed as the SLF4J varargs, so each element fills one {} placeholder.
			_log.debug(logHeadstr.concat(format), argArray);
		}
	}

	/** 提供一条消息给 warn 日志，消息的输出受到指定的消息级别的限制。 */
	public void warn(String msg) {
		// Unlike debug, warn, error and info are not gated by debugStdout. Only the SLF4J level
		// decides.
		_log.warn(logHeadstr.concat(msg));
	}

	/**
	 * 提供一条/多条消息给 warn 日志，消息的输出由 format 决定，并受到指定的消息级别的限制。
	 * 这种做法可以避免由字符串拼接带来的性能损失
	 */
    public void warn(String format, Object arg) {
    	_log.warn(logHeadstr.concat(format), arg);
    }

	public void warn(String format, Object arg1,
                                       Object arg2) {
		_log.warn(logHeadstr.concat(format), arg1, arg2);

	}

	/**
	 * 提供一条/多条消息给 warn 日志，消息的输出由 format 决定，并受到指定的消息级别的限制。
	 * 这种做法可以避免由字符串拼接带来的性能损失
	 */
	public void warn(String format, Object[] argArray) {
		_log.warn(logHeadstr.concat(format), argArray);
	}

	/**
	 * 提供一条消息给 error 日志，同时记录异常 throwable。消息的输出受到指定的消息级别的限制。
	 */
	public void error(String msg, Throwable t) {
		// The throwable goes to SLF4J as the exception argument, so its stack trace is logged.
		_log.error(logHeadstr.concat(msg), t);
	}

	/**
	 * 提供一条消息给 error 日志，消息的输出受到指定的消息级别的限制。
	 */
	public void error(String msg) {
		_log.error(logHeadstr.concat(msg));
	}

	/**
	 * 提供一条/多条消息给 error 日志，消息的输出由 format 决定，并受到指定的消息级别的限制。
	 * 这种做法可以避免由字符串拼接带来的性能损失
	 */
	public void error(String format, Object arg) {
		_log.error(logHeadstr.concat(format), arg);
	}

	/**
	 * 提供一条/多条消息给 error 日志，消息的输出由 format 决定，并受到指定的消息级别的限制。
	 * 这种做法可以避免由字符串拼接带来的性能损失
	 */
	public void error(String format, Object arg1, Object arg2) {
		_log.error(logHeadstr.concat(format), arg1, arg2);

	}

	/**
	 * 提供一条/多条消息给 error 日志，消息的输出由 format 决定，并受到指定的消息级别的限制。
	 * 这种做法可以避免由字符串拼接带来的性能损失
	 */
	public void error(String format, Object[] argArray) {
		_log.error(logHeadstr.concat(format), argArray);
	}

	/** 提供一条消息给 info 日志，消息的输出受到指定的消息级别的限制。 */
	public void info(String msg) {
		_log.info(logHeadstr.concat(msg));
	}

	/**
	 * 提供一条/多条消息给 info 日志，消息的输出由 format 决定，并受到指定的消息级别的限制。
	 * 这种做法可以避免由字符串拼接带来的性能损失
	 */
	public void info(String format, Object arg) {
		_log.info(logHeadstr.concat(format), arg);
	}

	public void info(String format, Object arg1, Object arg2) {
		_log.info(logHeadstr.concat(format), arg1, arg2);

	}

	/**
	 * 提供一条/多条消息给 info 日志，消息的输出由 format 决定，并受到指定的消息级别的限制。
	 * 这种做法可以避免由字符串拼接带来的性能损失
	 */
	public void info(String format, Object[] argArray) {
		_log.info(logHeadstr.concat(format), argArray);
	}

	/**
	 * Replaces the prefix outright. A null value makes every later log call throw on concat.
	 */
	public void setLogHeadstr(String logHeadstr) {
		this.logHeadstr = logHeadstr;
	}
}
