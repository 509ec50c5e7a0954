/*
 * Account profile data: mobile number, nickname, avatar URL.
 */
package cn.lorlemex.powerstrip.model;

public class UserInfo extends BaseData {
    public String mobile;
    public String nickname;
    public String avatarUrl;
}
