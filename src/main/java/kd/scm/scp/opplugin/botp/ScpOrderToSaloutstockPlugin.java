/*
 * Conversion plugin that controls how order lines are pushed down into scp_saloutstock delivery
 * bills. Before source rows are read, beforeBuildRowCondition narrows them with three filters: one
 * from the order-change check, one from the ship-ability check, and a remaining-quantity rule.
 * afterBuildQueryParemeter adds the entry id and quantity fields to the source query. After
 * conversion, afterConvert may reset line quantities to what is still available, then runs the
 * quantity change logic on each line and fills the default org and contact. It then copies the
 * header settlement org to the lines, drops zero-quantity lines and sums the entry.
 */
package kd.scm.scp.opplugin.botp;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.PurOrderChangingUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.scp.business.ScpAvailableStockBasicQtyHelper;
import kd.scm.scp.business.ScpOrderBillHelper;
import kd.scm.scp.common.ScpVerifyResult;

/**
 * <p>
 * 订单下推发货单（scp_saloutstock）转换插件
 * </p >
 */
public class ScpOrderToSaloutstockPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(ScpOrderToSaloutstockPlugin.class);

    /*
     * 构建源单行过滤条件：排除变更中的订单、未通过发货校验的分录及已全部发货的分录
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // The result has three outcomes handled below: null takes the else branch, an empty list
        // blocks every row, and a non-empty list limits rows to those ids.
        List<Object> validPks = PurOrderChangingUtil.filterChangingOrders(e);
        String idPrefix = PurOrderChangingUtil.buildIdFilterPrefix(validPks);
        // A source line is kept only while something is left to ship, where net shipped is
        // relateoutstockqty minus sumrefundqty and sumrejqty. Controlled lines compare that
        // against saloutqtyup, and other lines compare it against qty. Example: qty 100, related
        // 80, refund 5, reject 0 gives net 75, so an uncontrolled line stays because 100 > 75.
        QFilter qFilter = QFilter.of("materialentry.iscontrolqty=true and materialentry.saloutqtyup > ( materialentry.relateoutstockqty - materialentry.sumrefundqty  - materialentry.sumrejqty )")
                .or(QFilter.of("materialentry.iscontrolqty=false and materialentry.qty > ( materialentry.relateoutstockqty - materialentry.sumrefundqty  - materialentry.sumrejqty )"));
        if (validPks != null) {
            String changingMsg = ResManager.loadKDString("采购订单变更中", "ScpOrderToSaloutstockPlugin_1", "scm-scp-opplugin");
            e.setCustFilterDesc(changingMsg);
            // The description and expression text mirror qFilter with idPrefix in front; the
            // filtering itself comes from the QFilters added to getCustQFilters.
            e.setCustFilterExpression(idPrefix + "( ( materialentry.iscontrolqty=true and materialentry.saloutqtyup > ( materialentry.relateoutstockqty  - materialentry.sumrefundqty - materialentry.sumrejqty ) ) " +
                    "or ( materialentry.iscontrolqty=false and materialentry.qty > ( materialentry.relateoutstockqty  - materialentry.sumrefundqty - materialentry.sumrejqty ) ) )");

            if (validPks.isEmpty()) {
                // 1=-1 matches nothing, and returning here also skips the verify step and the
                // quantity filter added at the end.
                e.getCustQFilters().add(QFilter.of("1=-1"));
                return;
            } else {
                e.getCustQFilters().add(new QFilter("id", "in", validPks));
            }
        } else {
            e.setCustFilterDesc(ResManager.loadKDString("单据已全部发货。", "ScpOrderToSaloutstockPlugin_0", "scm-scp-opplugin"));
            e.setCustFilterExpression(idPrefix + "( ( materialentry.iscontrolqty=true and materialentry.saloutqtyup > ( materialentry.relateoutstockqty  - materialentry.sumrefundqty - materialentry.sumrejqty ) ) " +
                    "or ( materialentry.iscontrolqty=false and materialentry.qty > ( materialentry.relateoutstockqty  - materialentry.sumrefundqty - materialentry.sumrejqty ) ) )");
        }
        // 参数 ignorechecksource 为 true 时跳过来源校验
        OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
        Map<String, String> paramMap = operation.getVariables();
        String checksource = paramMap.get("ignorechecksource");
        // Any value other than exactly "true", including a missing key, runs the verify step on
        // the selected rows. Its data holds the entry ids to exclude.
        if (!"true".equals(checksource)) {
            ScpVerifyResult scpVerifyResult = ScpOrderBillHelper.verifyCanSalOutStock(e.getSelectedRows());
            Collection<Long> resultData = scpVerifyResult.getData();
            if (!resultData.isEmpty()) {
                logger.info("message:" + scpVerifyResult.getMessage() + "data:" + SerializationUtils.toJsonString(scpVerifyResult.getData()));
                e.setCustFilterDesc(scpVerifyResult.getMessage());
                // This overwrites the earlier description and expression, so when entries are
                // excluded the verify message is what gets reported.
                e.setCustFilterExpression(idPrefix + "materialentry.id not in (" + StringUtils.join(resultData.toArray(new Long[resultData.size()]), ",") + ")");
                QFilter canDel = new QFilter("materialentry.id", "not in", resultData);
                e.getCustQFilters().add(canDel);
            }
        }
        // The quantity filter is added on every path except the early return for an empty id list.
        e.getCustQFilters().add(qFilter);
    }

    /**
     * 构建读取原始单据字段
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // These fields make sure the source query also loads the order entry id and both
        // quantities.
        e.addSrcField("materialentry.id");
        e.addSrcField("qty");
        e.addSrcField("basicqty");
    }

    /**
     * 读取到原始单据数据
     */
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);

    }

    /**
     * 重算可用数量逻辑
     *
     * @param entitys 目标单据
     */
    private void recalQty(ExtendedDataEntity[] entitys) {
        // Ids from all target bills go into one set, so availability is fetched in a single helper
        // call. Each srcentryid must parse as a long, or Long.parseLong throws.
        Collection<Long> orderEntryIds = new HashSet<>(1024);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");

            for (DynamicObject row : rows) {
                String srcEntryId = row.getString("srcentryid");
                orderEntryIds.add(Long.parseLong(srcEntryId));
            }
        }

        OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
        Map<String, String> paramMap = operation.getVariables();
        if (!orderEntryIds.isEmpty()) {
            // These parameters request availability for a scp_saloutstock target based on
            // relateoutstockbaseqty. The result is keyed by order entry id and holds "qty" and
            // "basicqty" values.
            Map<String, String> customParamMap = new HashMap<String, String>(6);
            customParamMap.put("tgtbilltype", "scp_saloutstock");
            customParamMap.put("getvaluescene", "function");
            customParamMap.put("valueproperty", "relateoutstockbaseqty");
            Map<Long, Map<String, BigDecimal>> orderAvailableDataMap = ScpAvailableStockBasicQtyHelper.assembleOrderAvailableBasicQty(orderEntryIds, customParamMap);
            for (ExtendedDataEntity entity : entitys) {
                DynamicObject bill = entity.getDataEntity();
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");

                for (DynamicObject row : rows) {
                    String srcEntryId = row.getString("srcentryid");
                    Long orderEntryId = Long.parseLong(srcEntryId);
                    Map<String, BigDecimal> availableQtyMap = orderAvailableDataMap.get(orderEntryId);
                    // Lines with no availability data keep the quantities set by the conversion.
                    if (CollectionUtils.isEmpty(availableQtyMap)) {
                        continue;
                    }
                    BigDecimal availableQty = availableQtyMap.get("qty");
                    BigDecimal availableBasicQty = availableQtyMap.get("basicqty");
                    BigDecimal originQty = row.getBigDecimal("qty");
                    // 存在操作参数时，仅在原数量不小于可用数量时改为可用数量
                    if (paramMap != null && paramMap.size() > 0) {
                        if (availableQty != null && originQty.compareTo(availableQty) >= 0) {
                            row.set("qty", availableQty);
                            row.set("basicqty", availableBasicQty == null ? BigDecimal.ZERO : availableBasicQty);
                        }
                    } else {
                        if (availableQty != null) {
                            row.set("qty", availableQty);
                            row.set("basicqty", availableBasicQty == null ? BigDecimal.ZERO : availableBasicQty);
                        }
                    }

                }
            }

        }
    }

    /*
     * 取系统参数-订单下推发货是否重算数量
     */
    private Boolean orderToSalStandardQty() {
        // Cached boolean system parameter; afterConvert calls recalQty only when it is true.
        return ParamConfigUtil.getCacheBooleanParamConfig("orderToSalStandardQty");
    }

    /**
     * 转换后重算数量、设置默认值并汇总表体
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only targets whose entity key is scp_saloutstock are processed.
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("scp_saloutstock");
        // 重算可用数量
        if (orderToSalStandardQty()) {
            recalQty(entitys);
        }
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        // This runs after recalQty, so the change handling sees the final quantities.
        setDefualtQty(iCalDynamic, entitys);

        // The contact is looked up once and shared by all bills. It is 0L when the current user
        // has no active business person.
        Object currentContacter = getCurrentContacter();
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // 设置默认组织及联系人
            setDefaultValue(bill, currentContacter);
            Long settleOrg = bill.getLong("settleorg_id");
            // 处理单据上的结算组织到表体去
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                if (null != settleOrg) {
                    row.set("entrysettleorg", settleOrg);
                }
            }
            // Lines left at zero quantity are removed before calSum, so the totals leave them out.
            // A line set to an available quantity of zero by recalQty is one such case.
            rows.removeIf(row -> row.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0);
            iCalDynamic.calSum(bill, "materialentry"); // 汇总表体数据
        }

    }

    /**
     * For each line index, calls proChanged on the qty field so that ICalDynamic handles the
     * quantity as if it had been edited. Bills with a null or empty entry are skipped.
     */
    private void setDefualtQty(ICalDynamic iCalDynamic, ExtendedDataEntity[] entitys) {
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            //对数量字段执行相关引发事件
            DynamicObjectCollection dynentrys = dynamicObject.getDynamicObjectCollection("materialentry");
            if (dynentrys == null || dynentrys.isEmpty()) {
                continue;
            }
            for (int i = 0; i < dynentrys.size(); i++) {
                iCalDynamic.proChanged(dynamicObject, "materialentry", "qty", i);
            }
        }

    }

    /**
     * 设置默认组织及联系人
     *
     * @param dynamicObject 目标单据
     * @param currentContacter 当前用户对应的业务员
     */
    private void setDefaultValue(DynamicObject dynamicObject, Object currentContacter) {
        // The org falls back to the request's current org only when empty. The contact takes the
        // looked-up id, which may be 0L.
        if (dynamicObject.get("org") == null) {
            dynamicObject.set("org", RequestContext.get().getOrgId());
        }
        if (dynamicObject.get("contacter") == null) {
            dynamicObject.set("contacter_id", currentContacter);
        }
    }

    private Object getCurrentContacter() {
        // Matches business persons linked to the current user with status C. When several match,
        // the id of the first returned row is used.
        QFilter qFilter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId()).and(new QFilter("status", "=", "C"));// 取有效状态的业务员
        DynamicObjectCollection operators = QueryServiceHelper.query("scp_bizperson",
                "id,masterid,name,number", new QFilter[]{qFilter}); //根据当前操作用户获取对应的业务员
        if (!CollectionUtils.isEmpty(operators)) {
            return operators.get(0).getLong("id");
        } else {
            return 0L;
        }
    }
}
