package net.alnetro.linkus.sdk.bean;

import java.io.Serializable;

public class UserInfo implements Serializable {

	private static final long serialVersionUID = 7438113658327760129L;
	public String nickname;
	public String mobile;
	public String avatarUrl;
}
