package cn.lorlemex.powerstrip.event;

/**
 * 打开左侧菜单
 */
public class OpenLeftEvent {
}
