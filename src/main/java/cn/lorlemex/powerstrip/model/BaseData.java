/*
 * Empty Serializable base type; extending it makes Device, PopupAd and TimerTask serializable.
 */
package cn.lorlemex.powerstrip.model;

import java.io.Serializable;

public class BaseData implements Serializable {
}
