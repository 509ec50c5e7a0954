// Stand-in for Umeng social's SocializeEntity (the remote share record handed to listeners): nothing is recorded.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
