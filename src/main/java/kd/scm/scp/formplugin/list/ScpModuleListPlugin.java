package kd.scm.scp.formplugin.list;

import kd.scm.scp.formplugin.ScpCoreListPlugin;

/**
 * 组件供货协同列表界面插件
 */
public final class ScpModuleListPlugin extends ScpCoreListPlugin{

}
