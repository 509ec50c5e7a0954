package net.alnetro.linkus.sdk.bean;

import java.io.Serializable;

public class AuthedUser implements Serializable {

	private static final long serialVersionUID = -2518473394717432067L;
	public String uid;
	public String mobile;
	public int auth;
}
