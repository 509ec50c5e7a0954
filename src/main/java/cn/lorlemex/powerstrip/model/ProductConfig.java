/*
 * Groups the app update settings with the purchase links under xiaomeng.
 */
package cn.lorlemex.powerstrip.model;

/**
 * 产品配置
 */
public class ProductConfig {

    public UpdateConfig appVersion;
    public BuyPath xiaomeng;
}
