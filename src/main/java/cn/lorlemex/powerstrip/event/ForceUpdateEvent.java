package cn.lorlemex.powerstrip.event;

/**
 * 产品配置要求强制升级
 */
public class ForceUpdateEvent {
}
