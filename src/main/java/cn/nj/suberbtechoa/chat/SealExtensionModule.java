package cn.nj.suberbtechoa.chat;

import io.rong.imkit.DefaultExtensionModule;

/**
 * 会话输入栏的扩展模块，替换融云默认的模块（见 MainFragment.setInputProvider）
 */
public class SealExtensionModule extends DefaultExtensionModule {
}
