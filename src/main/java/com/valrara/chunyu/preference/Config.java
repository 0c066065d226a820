package com.valrara.chunyu.preference;

import com.support.libs.config.StoragePaths;

/**
 * 路径配置（取自 StoragePaths）
 */
public class Config {

    /** 图片目录（启动页图片缓存在这里） */
    public static final String picDir2 = StoragePaths.picDir;
}
