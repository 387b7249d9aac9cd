package com.sq.mobile.standard.function;

/**
 * 插件 SDK 对象的接口，宿主与插件共用（共享包，始终由宿主的 ClassLoader 加载）
 */
public interface ISdkFullFunction {
}
