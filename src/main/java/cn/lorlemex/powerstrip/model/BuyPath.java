/*
 * Plain holder of purchase-link strings for several sales channels, plus a name, filled field by
 * field.
 */
package cn.lorlemex.powerstrip.model;

/**
 * 购买途径相关信息
 */
public class BuyPath {

	/**
	 * 天猫购买地址
	 */
	public String tmall;

	/**
	 * 苏宁购买地址
	 */
	public String suning;

	/**
	 * 官网购买地址
	 */
	public String home;

	public String name;
}
