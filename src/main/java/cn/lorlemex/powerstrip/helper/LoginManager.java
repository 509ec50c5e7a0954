/*
 * Reports the SDK connection's login state as one of three values and may show a short toast for
 * the two states that are not logged in. The in-progress flag is checked before the logged-in
 * flag, so a login that is still under way is reported as LOGINING.
 */
package cn.lorlemex.powerstrip.helper;

import cn.lorlemex.utils.ToastUtil;

import net.alnetro.linkus.sdk.manager.ConnectionManager;
import net.alnetro.linkus.sdk.manager.ManagerFactory;

/***
 * linkus登录状态检查类
 */
public class LoginManager {

	public enum LoginState {
		LOGIN, LOGINING, NOT_LOGIN
	}

	/**
	 * Behaves like checkIsLogin(true): a toast is always shown for LOGINING and for NOT_LOGIN.
	 */
	public static LoginState checkIsLogin() {
		ManagerFactory.getConnectionManager();
		LoginState loginState;
		if (ConnectionManager.isLogining()) {
			loginState = LoginState.LOGINING;
			ToastUtil.shortToast("正在登录...");
		} else if (ManagerFactory.getConnectionManager().isLogin()) {
			loginState = LoginState.LOGIN;
		} else {
			loginState = LoginState.NOT_LOGIN;
			ToastUtil.shortToast("请登录");
		}
		return loginState;
	}

	/**
	 * 检查是否登录
	 *
	 * @param isShowToast
	 * @return
	 */
	public static LoginState checkIsLogin(boolean isShowToast) {
		ManagerFactory.getConnectionManager();
		LoginState loginState;
		if (ConnectionManager.isLogining()) {
			loginState = LoginState.LOGINING;
			if (isShowToast) {
				ToastUtil.shortToast("正在登录...");
			}
		} else if (ManagerFactory.getConnectionManager().isLogin()) {
			loginState = LoginState.LOGIN;
		} else {
			loginState = LoginState.NOT_LOGIN;
			if (isShowToast) {
				ToastUtil.shortToast("请登录");
			}
		}
		return loginState;
	}
}
