package com.galrovex.uniplugin_video_utils;

/**
 * 与 D8 脱糖（desugaring）合成类同名的空类
 */
public final class VideoUtilsModule$$ExternalSyntheticBackport0 {
}
