package cn.lorlemex.powerstrip.event;

/**
 * 登录成功
 */
public class LoginSucceedEvent {
}
