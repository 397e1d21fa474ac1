/*
 * Keeps the accounting records behind an invoice's rows in step with edits and deletion. When rows
 * are removed, their record ids are appended to the pending list held as comma-separated text on
 * the invoice. On delete, those pending ids (read back from storage) and the ids still on the rows
 * go to the accounting service in one call. The add step compares with the stored copy, so it must
 * run before the invoice is saved.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 电子对账核算记录：发票行的核算记录（malstatdataid1）待删除时记在 tobedelmalstatdataid，删除发票时交核算删除
 */
public class ECCheckHelper {

    private static final String TOBE_DELETED = "tobedelmalstatdataid";

    /** Appends the accounting record ids of the rows gone since the stored version to the invoice's pending ids. */
    public static void writeBackTobeDeleteMalstatdataidByAdd(DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            List<String> ids = pending(invoice);
            // The field is rewritten only when a new id was added. Pending a,b plus a removed row
            // with c gives a,b,c.
            int before = ids.size();
            for (DynamicObject row : DynamicObjectUtil.getDeletedRows(invoice, "entryentity1")) {
                if (StringUtils.isNotBlank(row.getString("malstatdataid1"))) {
                    ids.add(row.getString("malstatdataid1"));
                }
            }
            if (ids.size() > before) {
                invoice.set(TOBE_DELETED, String.join(",", ids));
            }
        }
    }

    /** Hands the pending ids (read from the stored invoices) and the rows' own accounting record ids to the accounting side to delete. */
    public static void writeBackTobeDeleteMalstatdataidByDelete(DynamicObject[] invoices) {
        List<String> ids = new ArrayList<>(DynamicObjectUtil.getProVal2List(invoices, "entryentity1", "malstatdataid1"));
        Object[] invoiceIds = Arrays.stream(invoices).map(DynamicObject::getPkValue).toArray();
        // Row ids and pending ids are joined without removing duplicates, so an id may be sent
        // twice.
        for (DynamicObject invoice : QueryServiceHelper.query("pur_invoice", TOBE_DELETED, new QFilter("id", "in", invoiceIds).toArray())) {
            ids.addAll(pending(invoice));
        }
        if (!ids.isEmpty()) {
            DispatchServiceHelper.invokeBizService("scm", "mal", "MalStatDataService", "deleteStatData", ids);
        }
    }

    private static List<String> pending(DynamicObject invoice) {
        String ids = invoice.getString(TOBE_DELETED);
        return StringUtils.isBlank(ids) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(ids.split(",")));
    }
}
