package kd.scm.scp.formplugin.ext;

import kd.sdk.scm.scp.extpoint.IScpHandCheckSupport;

/**
 * 对账中心扩展点的默认实现：不扩展任何内容
 */
public class ScpHandCheckSupportImpl implements IScpHandCheckSupport {
}
