package cn.lorlemex.powerstrip.event;

/**
 * 关闭左侧菜单
 */
public class CloseLeftEvent {
}
