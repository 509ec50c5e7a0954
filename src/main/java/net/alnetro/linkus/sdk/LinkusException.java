/*
 * Checked exception that pairs an integer error code with the usual message and cause, so callers
 * can branch on getCode() instead of parsing text.
 */
package net.alnetro.linkus.sdk;

public class LinkusException extends Exception {

	/**
	 * Codes are consecutive negatives from -1000 to -1020, each distinct; the constructors accept
	 * any int, not only these.
	 */
	public static final int unkonwn_err = -1000;
	public static final int io_excption = -1001;
	public static final int net_err = -1002;
	public static final int parse_err = -1003;
	public static final int no_data = -1004;
	public static final int xmpp_init_err = -1005;
	public static final int device_add_err = -1006;
	public static final int invalid_username_password = -1007;
	public static final int lable_conflict_error = -1008;
	public static final int kickout = -1009;
	public static final int get_data_err = -1010;
	public static final int set_data_err = -1011;
	public static final int server_unavailable = -1012;
	public static final int not_authenticated = -1013;
	public static final int response_out_time = -1014;
	public static final int device_connect_err = -1015;
	public static final int started = -1016;
	public static final int invalid_version = -1017;
	public static final int device_control_unautherized = -1018;
	public static final int device_no_qrcode = -1019;
	public static final int invalid_state = -1020;

	private int code;

	/**
	 * With only a code, getMessage() returns null.
	 */
	public LinkusException(int code) {
		this.code = code;
	}

	public LinkusException(int code, String msg) {
		super(msg);
		this.code = code;
	}

	public LinkusException(int code, String msg, Throwable throwable) {
		super(msg, throwable);
		this.code = code;
	}

	/**
	 * Passing only a cause makes the message the cause's toString(), as Throwable(Throwable) does.
	 */
	public LinkusException(int code, Throwable throwable) {
		super(throwable);
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/**
	 * The code is mutable, so a caught exception can be given a different code before it is
	 * rethrown.
	 */
	public void setCode(int code) {
		this.code = code;
	}

}
