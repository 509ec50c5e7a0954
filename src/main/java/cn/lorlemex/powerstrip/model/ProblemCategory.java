/*
 * One FAQ category with a title and a page URL; Serializable so it can be put in an Intent or
 * Bundle.
 */
package cn.lorlemex.powerstrip.model;

import java.io.Serializable;

/**
 * 常见问题的一个分类：标题与页面地址（字段名即 JSON 键）
 */
public class ProblemCategory implements Serializable {
    private String title;
    private String url;

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
