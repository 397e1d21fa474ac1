/*
 * Recomputes the related and invoiced totals that check bills and invoices leave on the rows they
 * reference: source rows of other entities, deduction bill rows, claim bills, order lines, and
 * check bill rows and deduction rows. Callers first gather the references held only by removed
 * rows through getDeleteEntrySrcEntryIds, into maps keyed by source entity with ids as text. The
 * writeBack methods join those with current rows' references, sum every live stored row pointing
 * at each through totals, and write through update, which loads, sets and saves.
 */
package kd.scm.common.util.invoice;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;

/**
 * 关联金额数量回写：对账单、发票的行回写源单行、扣款单行、索赔单、订单行和对账单。
 * 每个合计都按库中引用该行的单据重算后设置（分录状态为 E 的行不计，DEL_OP 不计传入的单据），从不累加。
 */
public class RelateInvoiceWriteBackUtil {

    public static final String ADD_OP = "add";

    /**
     * Operation value that leaves the passed bills out of every store total; any other value
     * counts them.
     */
    public static final String DEL_OP = "del";

    private static final String INVOICE = "pur_invoice";
    private static final String INVOICE_ENTRY = "entryentity1";
    private static final String CHECK = "scp_check";
    private static final String DEDUCT_ENTRY = "deductentry";
    /**
     * Field of an invoice deduction row that holds the id of the check bill deduction row it came
     * from.
     */
    private static final String UPSTREAM_ENTRY_ID = "upstreamentryidde";
    /** 源单（其他应用的单据）的分录 */
    private static final String SRC_ENTRY = "billentry";
    private static final String CLAIM_BILL = "pur_claimbill";
    /** Key under which the order lines (poentryid) of removed rows are recorded beside their source rows */
    private static final String ORDER = "pur_order";

    /**
     * For each bill, one line per row (naming bill and seq) whose source row's taxamount is
     * exceeded by the taxamount of these bills' rows plus that of the other bills of the entity on
     * the same row; a bill with no such row gets an empty text.
     */
    public static Map<DynamicObject, StringBuilder> checkRelateTaxAmount(List<DynamicObject> bills, String entityName, String entryKey, String suffix) {
        String typeField = "srcbilltype" + suffix;
        String idField = "srcentryid" + suffix;
        String amountField = "taxamount" + suffix;
        // Source entry ids by source type, for the store queries below.
        Map<String, Set<String>> srcIds = new HashMap<>(8);
        // Tax amount these bills take per source entry id, before the stored rows of other bills
        // are added.
        Map<String, BigDecimal> used = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // add rejects a blank type, a blank id or id 0, so such rows neither count nor get
                // checked.
                if (isLive(row, suffix) && add(srcIds, row.getString(typeField), row.getString(idField))) {
                    used.merge(row.getString(idField), row.getBigDecimal(amountField), BigDecimal::add);
                }
            }
        }
        Set<String> billIds = ids(bills);
        Map<String, BigDecimal> limits = new HashMap<>(8);
        srcIds.forEach((type, ids) -> {
            // The bills' own ids are left out so their stored copies are not counted on top of the
            // in-memory rows already in used; only the amount at index 1 matters here.
            totals(entityName, entryKey, suffix, idField, bySource(entryKey, typeField, type, idField, ids), billIds, Set.of())
                    .forEach((id, total) -> used.merge(id, total[1], BigDecimal::add));
            // Limits come from each source row's taxamount; an id not found gets no limit and so
            // no message.
            for (DynamicObject src : QueryServiceHelper.query(type, "billentry.id id, billentry.taxamount taxamount",
                    new QFilter(SRC_ENTRY + ".id", "in", ids).toArray())) {
                limits.put(src.getString("id"), src.getBigDecimal("taxamount"));
            }
        });
        Map<DynamicObject, StringBuilder> messages = new HashMap<>(bills.size());
        for (DynamicObject bill : bills) {
            StringBuilder sb = new StringBuilder();
            messages.put(bill, sb);
            DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryKey);
            for (int i = 0; i < rows.size(); i++) {
                String id = rows.get(i).getString(idField);
                BigDecimal limit = limits.get(id);
                // Magnitudes are compared, so negative amounts are held to their limit the same
                // way. e.g. source 1000, this row 600, other stored bills 500: used 1100 exceeds
                // 1000 and one line is written naming 1100 and 1000.
                if (isLive(rows.get(i), suffix) && limit != null && used.get(id).abs().compareTo(limit.abs()) > 0) {
                    line(sb, ResManager.loadKDString("单据{0}第{1}行：关联价税合计{2}超过源单价税合计{3}。",
                            "RelateInvoiceWriteBackUtil_0", "scm-common", bill.getString("billno"), i + 1,
                            used.get(id).toPlainString(), limit.toPlainString()));
                }
            }
        }
        return messages;
    }

    /** The related tax amount check of the invoices' rows (entryentity1). */
    public static Map<DynamicObject, StringBuilder> checkRelateTaxAmount(List<DynamicObject> invoices) {
        return checkRelateTaxAmount(invoices, INVOICE, INVOICE_ENTRY, "1");
    }

    /**
     * The sources of the rows of entryKey+suffix and of deductentry that the stored version of each
     * bill has and the bill no longer has: source entry ids by source type (the rows' order lines
     * under pur_order), claim bills by bill id.
     */
    public static void getDeleteEntrySrcEntryIds(DynamicObject[] bills, Map<String, Set<String>> srcEntryIdMap, Map<String, Set<String>> deductEntryIdMap, Map<String, Set<String>> claimSrcBillIdMap, String entryKey, String suffix) {
        for (DynamicObject bill : bills) {
            // Each removed row records its own source and its order line; blank or 0 ids are
            // skipped by add.
            for (DynamicObject row : DynamicObjectUtil.getDeletedRows(bill, entryKey + suffix)) {
                add(srcEntryIdMap, row.getString("srcbilltype" + suffix), row.getString("srcentryid" + suffix));
                add(srcEntryIdMap, ORDER, row.getString("poentryid" + suffix));
            }
            for (DynamicObject row : DynamicObjectUtil.getDeletedRows(bill, DEDUCT_ENTRY)) {
                // Claim bill sources go to the claim map by bill id, other deduction sources to
                // the deduction map by entry id.
                addDeduct(row, deductEntryIdMap, claimSrcBillIdMap);
            }
        }
    }

    /** The check bills' deduction rows (upstreamentryidde) named by deduction rows the invoices no longer have. */
    public static void getDeleteEntrySrcEntryIds(DynamicObject[] invoices, Set<Long> checkDeductEntryIds) {
        for (DynamicObject invoice : invoices) {
            for (DynamicObject row : DynamicObjectUtil.getDeletedRows(invoice, DEDUCT_ENTRY)) {
                String id = row.getString(UPSTREAM_ENTRY_ID);
                // Deduction rows not taken from a check bill have no upstream id and are skipped.
                if (StringUtils.isNotBlank(id)) {
                    checkDeductEntryIds.add(Long.valueOf(id));
                }
            }
        }
    }

    /** 对账单：源单行、扣款单行和索赔单的 relatecheckqty / relatechecktaxamount 按库中对账单重算。 */
    public static void writeBackCheckRelateAmtAndQty(String entryKey, List<DynamicObject> bills, Map<String, Set<String>> srcEntryIdMap, Map<String, Set<String>> srcBillIdMap, Map<String, Set<String>> deductEntryIdMap, String op) {
        // srcBillIdMap is taken as the claim bill map; kind check names the fields relatecheckqty
        // and relatechecktaxamount.
        writeBackRelate(CHECK, "check", entryKey, bills, srcEntryIdMap, srcBillIdMap, deductEntryIdMap, op);
    }

    /**
     * 订单行的已开票数量和价税合计（suminvqty / suminvtaxamount）按库中发票重算。With DEL_OP the
     * invoices are gone from the store: their order lines are those of the check rows they come from.
     */
    public static void writeBackInvoiceAmtAndQty(List<DynamicObject> invoices, String op, String from) {
        if (DEL_OP.equals(op)) {
            // The invoices' ids are also left out, so any stored copy of them no longer counts.
            writeBackOrderLines(checkedOrderLines(invoices), ids(invoices), Set.of());
        } else {
            // Otherwise the order lines are read from the invoices' own poentryid1, and all their
            // stored rows count.
            writeBackOrderInvoiced(invoices, Set.of(), Set.of());
        }
    }

    /** 发票：源单行、扣款单行和索赔单的 relateinvqty / relateinvtaxamount 按库中发票重算。 */
    public static void writeBackInvoiceRelateAmtAndQty(List<DynamicObject> invoices, Map<String, Set<String>> srcEntryIdMap, Map<String, Set<String>> deductEntryIdMap, Map<String, Set<String>> claimSrcBillIdMap, String op) {
        // kind inv names relateinvqty and relateinvtaxamount; only for this entity are the
        // pur_order lines in the map recomputed.
        writeBackRelate(INVOICE, "inv", INVOICE_ENTRY, invoices, srcEntryIdMap, claimSrcBillIdMap, deductEntryIdMap, op);
    }

    /**
     * The check bills' deduction rows named by the invoices' deduction rows or by the ids: bound
     * (invoicebound) while a live invoice deduction row names them, else unbound.
     */
    public static void writeBackCheckDeductentry(DynamicObject[] invoices, Set<Long> checkDeductEntryIds, String op) {
        // Keys join the ids dropped from the invoices with those their current deduction rows
        // still name, so both freed and newly bound check rows are revisited.
        Set<String> keys = texts(checkDeductEntryIds);
        keys.addAll(DynamicObjectUtil.getProVal2List(invoices, DEDUCT_ENTRY, UPSTREAM_ENTRY_ID));
        // Only presence in this map is used; rows in status E count as no binding, and with DEL_OP
        // the invoices themselves are left out.
        Map<String, BigDecimal[]> live = totals(INVOICE, DEDUCT_ENTRY, "de", UPSTREAM_ENTRY_ID,
                new QFilter(DEDUCT_ENTRY + "." + UPSTREAM_ENTRY_ID, "in", keys),
                DEL_OP.equals(op) ? ids(Arrays.asList(invoices)) : Set.of(), Set.of());
        // e.g. a check deduction row named only by a removed invoice deduction row has no key in
        // live and is set to false.
        update(CHECK, DEDUCT_ENTRY, "id", keys, null, (row, key) -> row.set("invoicebound", live.containsKey(key)), "invoicebound");
    }

    /**
     * The check rows (bill checkbillno, row of the same srcentryid) get suminvqty / suminvtaxamount
     * from the invoice rows in the store, leaving out the rows whose ids are given.
     */
    public static void writeBackCheckSumInvAmtAndQty(DynamicObject[] invoices, Set<Long> entryIds, String suffix, String entryKey) {
        String srcField = "srcentryid" + suffix;
        // The given invoice row ids are left out whichever invoice they sit in; no whole bill is
        // left out.
        Set<String> leftRows = texts(entryIds);
        srcByCheck(Arrays.asList(invoices), entryKey, suffix).forEach((checkBillNo, ids) -> {
            // Invoice rows of any invoice that name this check bill and one of its source rows.
            QFilter filter = new QFilter(entryKey + ".checkbillno" + suffix, "=", checkBillNo).and(entryKey + "." + srcField, "in", ids);
            // Check rows are matched by the same srcentryid on the check bill with this number; a
            // row with no invoice total is reset to zero.
            updateTotals(CHECK, entryKey, srcField, ids, new QFilter("billno", "=", checkBillNo),
                    totals(INVOICE, entryKey, suffix, srcField, filter, Set.of(), leftRows), "suminvqty" + suffix, "suminvtaxamount" + suffix);
        });
    }

    /** Sets suminvqty / suminvtaxamount of the order lines (poentryid1) of the invoices, leaving out the given invoices and rows. */
    static void writeBackOrderInvoiced(List<DynamicObject> invoices, Set<String> leftBills, Set<String> leftRows) {
        // Package-private so ScpWriteBackUtil can reach it; order lines are read from the
        // invoices' poentryid1.
        writeBackOrderLines(new HashSet<>(DynamicObjectUtil.getProVal2List(invoices.toArray(new DynamicObject[0]), INVOICE_ENTRY, "poentryid1")),
                leftBills, leftRows);
    }

    /** Sets suminvqty / suminvtaxamount of the order lines from the invoice rows in the store, leaving out the given invoices and rows. */
    private static void writeBackOrderLines(Set<String> keys, Set<String> leftBills, Set<String> leftRows) {
        // Totals are keyed by the invoice rows' poentryid1 and written to the order rows whose
        // poentryid holds the same value.
        updateTotals(ORDER, "materialentry", "poentryid", keys, null, totals(INVOICE, INVOICE_ENTRY, "1", "poentryid1",
                new QFilter(INVOICE_ENTRY + ".poentryid1", "in", keys), leftBills, leftRows), "suminvqty", "suminvtaxamount");
    }

    /** The source rows (srcentryid) of the bills' rows by their check bill (checkbillno). */
    private static Map<String, Set<String>> srcByCheck(List<DynamicObject> bills, String entryKey, String suffix) {
        Map<String, Set<String>> srcByCheck = new HashMap<>(8);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                // add skips rows with no check bill number or no source row, so rows not drawn
                // from a check bill are ignored.
                add(srcByCheck, row.getString("checkbillno" + suffix), row.getString("srcentryid" + suffix));
            }
        }
        return srcByCheck;
    }

    /** The order lines (poentryid1) of the check rows that the invoices' rows come from: same check bill, same source row. */
    private static Set<String> checkedOrderLines(List<DynamicObject> invoices) {
        Set<String> keys = new HashSet<>(8);
        srcByCheck(invoices, INVOICE_ENTRY, "1").forEach((checkBillNo, ids) -> {
            // Check bill rows are read from their entryentity1, the same key and suffix as invoice
            // rows.
            for (DynamicObject row : QueryServiceHelper.query(CHECK, INVOICE_ENTRY + ".poentryid1 poentryid", new QFilter("billno", "=", checkBillNo)
                    .and(INVOICE_ENTRY + ".srcentryid1", "in", ids).toArray())) {
                String line = row.getString("poentryid");
                if (StringUtils.isNotBlank(line)) {
                    keys.add(line);
                }
            }
        });
        return keys;
    }

    /**
     * Sets relate<kind>qty / relate<kind>taxamount on the source rows of the bills' rows and
     * deduction rows and of those in the maps (claim bills on their header), from the rows and
     * deduction rows of the entity in the store; for invoices, also the invoiced totals of the order
     * lines recorded in the map under pur_order.
     */
    private static void writeBackRelate(String entity, String kind, String entryKey, List<DynamicObject> bills, Map<String, ? extends Collection<?>> srcEntryIdMap, Map<String, ? extends Collection<?>> claimSrcBillIdMap, Map<String, ? extends Collection<?>> deductEntryIdMap, String op) {
        // Same trailing-digit rule as CalDynamic: entryentity1 gives 1, which is appended to every
        // row field name below.
        String suffix = entryKey.replaceAll(".*?(\\d*)$", "$1");
        // Copies into fresh sets, so the callers' maps, which may hold JSON lists, stay unchanged
        // and blank or 0 ids drop out.
        Map<String, Set<String>> src = addAll(addAll(new HashMap<>(8), srcEntryIdMap), deductEntryIdMap);
        Map<String, Set<String>> claims = addAll(new HashMap<>(8), claimSrcBillIdMap);
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                add(src, row.getString("srcbilltype" + suffix), row.getString("srcentryid" + suffix));
            }
            for (DynamicObject row : bill.getDynamicObjectCollection(DEDUCT_ENTRY)) {
                addDeduct(row, src, claims);
            }
        }
        // With DEL_OP the passed bills are left out of every total below.
        Set<String> left = DEL_OP.equals(op) ? ids(bills) : Set.of();
        // The order lines are taken out before the loop, which would otherwise treat pur_order as
        // a source entity with billentry rows; for check bills they are dropped.
        Set<String> orderLines = src.remove(ORDER);
        if (orderLines != null && INVOICE.equals(entity)) {
            writeBackOrderLines(orderLines, left, Set.of());
        }
        String qtyField = "relate" + kind + "qty";
        String amountField = "relate" + kind + "taxamount";
        src.forEach((type, ids) -> {
            Map<String, BigDecimal[]> totals = totals(entity, entryKey, suffix, "srcentryid" + suffix,
                    bySource(entryKey, "srcbilltype" + suffix, type, "srcentryid" + suffix, ids), left, Set.of());
            totals(entity, DEDUCT_ENTRY, "de", "srcentryidde", bySource(DEDUCT_ENTRY, "srcbilltypede", type, "srcentryidde", ids), left, Set.of())
                    .forEach((id, total) -> totals.merge(id, total, RelateInvoiceWriteBackUtil::plus));
            // Source rows live in the source entity's billentry and are matched by their own id.
            updateTotals(type, SRC_ENTRY, "id", ids, null, totals, qtyField, amountField);
        });
        // Claim totals go on the claim bill header, so no entry key is passed, keyed by the
        // deduction rows' srcbillidde.
        claims.forEach((type, ids) -> updateTotals(type, null, "id", ids, null, totals(entity, DEDUCT_ENTRY, "de", "srcbillidde",
                bySource(DEDUCT_ENTRY, "srcbilltypede", type, "srcbillidde", ids), left, Set.of()), qtyField, amountField));
    }

    /**
     * Qty and tax amount totals of the rows of entity.entryKey passing the filter, by the key field
     * as text; rows in status E, rows of the left-out bills and the left-out rows do not count.
     */
    private static Map<String, BigDecimal[]> totals(String entity, String entryKey, String suffix, String keyField, QFilter filter, Set<String> leftBills, Set<String> leftRows) {
        String e = entryKey + ".";
        // Deduction rows carry their amount in deducttaxamount; other entries use taxamount plus
        // the suffix, and qty and status take the suffix too, e.g. qtyde and entrystatusde.
        String amountField = DEDUCT_ENTRY.equals(entryKey) ? "deducttaxamount" : "taxamount" + suffix;
        Map<String, BigDecimal[]> totals = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query(entity, "id, " + e + "id rowid, " + e + keyField + " key, "
                + e + "qty" + suffix + " qty, " + e + amountField + " amount, " + e + "entrystatus" + suffix + " status",
                filter.toArray())) {
            // The header id is tested against the left-out bills and the row id against the
            // left-out rows, both as text.
            if (!"E".equals(row.getString("status")) && !leftBills.contains(row.getString("id"))
                    && !leftRows.contains(row.getString("rowid"))) {
                // Each row starts as a new two-element array combined through plus, so no array in
                // the map is shared.
                totals.merge(row.getString("key"), new BigDecimal[] {row.getBigDecimal("qty"), row.getBigDecimal("amount")},
                        RelateInvoiceWriteBackUtil::plus);
            }
        }
        return totals;
    }

    /**
     * Hands each row of entity.entryKey (each bill when entryKey is null) whose field is one of the
     * keys to the action with its key, then saves those bills; the action writes the written fields.
     */
    private static void update(String entity, String entryKey, String field, Set<String> keys, QFilter extra, BiConsumer<DynamicObject, String> action, String... written) {
        String prefix = entryKey == null ? "" : entryKey + ".";
        // The filter loads bills holding at least one matching row; rows of those bills that do
        // not match are skipped below.
        QFilter filter = new QFilter(prefix + field, "in", keys);
        if (extra != null) {
            filter.and(extra);
        }
        // The written fields are in the selector so the loaded objects carry them and the save
        // keeps them.
        StringBuilder selector = new StringBuilder("id," + prefix + field);
        for (String writtenField : written) {
            selector.append(',').append(prefix).append(writtenField);
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(entity, selector.toString(), filter.toArray());
        for (DynamicObject bill : bills) {
            // With no entry key the bill itself stands as the row, so header fields are written.
            for (DynamicObject row : entryKey == null ? List.of(bill) : bill.getDynamicObjectCollection(entryKey)) {
                if (keys.contains(row.getString(field))) {
                    action.accept(row, row.getString(field));
                }
            }
        }
        // Every loaded bill is saved, whether or not the action changed it.
        SaveServiceHelper.save(bills);
    }

    /** Sets the totals of each row's key (zero when none) into the two fields, by update. */
    private static void updateTotals(String entity, String entryKey, String field, Set<String> keys, QFilter extra, Map<String, BigDecimal[]> totals, String qtyField, String amountField) {
        update(entity, entryKey, field, keys, extra, (row, key) -> {
            // A row whose key has no total gets zero, so a reference that no longer exists clears
            // the fields.
            BigDecimal[] total = totals.getOrDefault(key, new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO});
            row.set(qtyField, total[0]);
            row.set(amountField, total[1]);
        }, qtyField, amountField);
    }

    private static BigDecimal[] plus(BigDecimal[] a, BigDecimal[] b) {
        // Returns a new array so neither input changes, which keeps merges in totals from altering
        // values already in the map.
        return new BigDecimal[] {a[0].add(b[0]), a[1].add(b[1])};
    }

    private static QFilter bySource(String entryKey, String typeField, String type, String keyField, Set<String> ids) {
        return new QFilter(entryKey + "." + typeField, "=", type).and(entryKey + "." + keyField, "in", ids);
    }

    /** A deduction row's source: claim bills by bill id, other deduction bills by entry id. */
    private static void addDeduct(DynamicObject row, Map<String, Set<String>> deducts, Map<String, Set<String>> claims) {
        String type = row.getString("srcbilltypede");
        if (CLAIM_BILL.equals(type)) {
            // Claim bills are tracked by bill id since their totals go on the header.
            add(claims, type, row.getString("srcbillidde"));
        } else {
            add(deducts, type, row.getString("srcentryidde"));
        }
    }

    /** Adds the id under the key unless either is empty (or the id 0); false when it is. */
    private static boolean add(Map<String, Set<String>> map, String key, String id) {
        // Id 0 is treated like a blank id.
        if (StringUtils.isBlank(key) || StringUtils.isBlank(id) || "0".equals(id)) {
            return false;
        }
        map.computeIfAbsent(key, k -> new HashSet<>(8)).add(id);
        return true;
    }

    private static boolean isLive(DynamicObject row, String suffix) {
        // Status E rows count as not live in every check here.
        return !"E".equals(row.getString("entrystatus" + suffix));
    }

    private static void line(StringBuilder sb, String text) {
        sb.append(sb.length() > 0 ? "\n" : "").append(text);
    }

    /** The ids of the bills as text. */
    private static Set<String> ids(List<DynamicObject> bills) {
        Set<String> ids = new HashSet<>(8);
        // Bills with no primary key value are skipped.
        bills.stream().filter(b -> b.getPkValue() != null).forEach(b -> ids.add(String.valueOf(b.getPkValue())));
        return ids;
    }

    /**
     * Ids as text. Option variables read back from JSON hold lists, not sets, so values are read as
     * plain collections.
     */
    static Set<String> texts(Collection<?> values) {
        Set<String> texts = new HashSet<>(8);
        values.forEach(v -> texts.add(String.valueOf(v)));
        return texts;
    }

    /** Adds the ids of the map (read back from JSON: lists of strings or numbers) to the target as text. */
    private static Map<String, Set<String>> addAll(Map<String, Set<String>> target, Map<String, ? extends Collection<?>> map) {
        // Goes through add, so blank and 0 ids drop out; e.g. a JSON list [123, "456"] becomes
        // {"123", "456"}.
        map.forEach((key, values) -> values.forEach(v -> add(target, key, String.valueOf(v))));
        return target;
    }
}
