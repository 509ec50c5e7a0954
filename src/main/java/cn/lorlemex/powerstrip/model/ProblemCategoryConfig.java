/*
 * Serializable wrapper whose single field holds the list of FAQ problem categories.
 */
package cn.lorlemex.powerstrip.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 常见问题分类配置
 */
public class ProblemCategoryConfig implements Serializable {

    public ArrayList<ProblemCategory> powerstripFAQ;
}
