/*
 * Both methods return the ids of all bos_org rows with no filter, whatever entity is passed, so
 * settlement permission and user permission give the same list.
 */
package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织权限：没有权限模型，用户可用全部组织（bos_org）
 */
public class OrgUtil {

    public static List<Long> getHasSettlePermissionOrgs(String entity) {
        return getUserHasPermissionOrgs(entity);
    }

    public static List<Long> getUserHasPermissionOrgs(String entity) {
        return QueryServiceHelper.query("bos_org", "id", new QFilter[0], null).stream().map(row -> row.getLong("id"))
                .collect(Collectors.toList());
    }
}
