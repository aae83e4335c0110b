/*
 * Finds audited supplier delivery lines that share purchase order entries with the given
 * reconciliation detail lines. Order entry ids are collected from every detail entity that
 * PurCheckServiceImpl lists. One query then returns the matching delivery lines under the aliases
 * that HandCheckUtil.buildMatchData reads.
 */
package kd.scm.common.util.check;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.checkmapping.PurCheckServiceImpl;
import kd.scm.common.enums.BillStatusEnum;

/**
 * 对账明细与供应商发货明细（同一订单分录）的关联
 */
public class CheckRelationUtil {
    public static DynamicObjectCollection getRelationData(List<String> entryIds) {
        // Each id string must be numeric, or Long.valueOf throws NumberFormatException.
        List<Long> ids = entryIds.stream().map(Long::valueOf).collect(Collectors.toList());
        Set<Long> poEntryIds = new HashSet<>();
        for (String entity : PurCheckServiceImpl.DETAIL_ENTITIES) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "materialentry.poentryid poentryid",
                new QFilter[] {new QFilter("materialentry.id", "in", ids)}, null)) {
                // Details without an order entry, which have id 0, add nothing to the filter.
                if (row.getLong("poentryid") != 0) {
                    poEntryIds.add(row.getLong("poentryid"));
                }
            }
        }
        // Rows come back sorted by delivery bill number.
        return QueryServiceHelper.query("scp_saloutstock",
            "billno outbillno,materialentry.id outentryid,materialentry.poentryid poentryid,"
                + "materialentry.qty outqty,materialentry.taxamount outtaxamount",
            new QFilter[] {new QFilter("materialentry.poentryid", "in", poEntryIds),
                new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getVal())}, "billno");
    }
}
