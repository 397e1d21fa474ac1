// Stand-in for the platform's operation pipeline: plug-ins and validators bound to (entity, key)
// run in the platform's order around the operation's own effect, in one transaction of the store.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;

public final class Operation {

    private boolean success;
    private final List<Map<String, Object>> messages = new ArrayList<>();
    private final List<Object> processed = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public List<Map<String, Object>> getMessages() {
        return messages;
    }

    /** The bills that went through the transaction (billno, else id). */
    public List<Object> getProcessed() {
        return processed;
    }

    @SuppressWarnings("unchecked")
    public static Operation run(String key, String entity, DynamicObject[] bills, OperateOption option) {
        Map<String, Object> binding = Store.binding(entity, key);
        String type = (String) binding.get("type");
        MainEntityType entityType = Store.type(entity);
        Operation result = new Operation();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : (List<String>) binding.get("plugins")) {
            AbstractOperationServicePlugIn plugin = instance(name);
            plugin.initialize(entityType, option);
            plugins.add(plugin);
        }
        List<AbstractValidator> validators = new ArrayList<>();
        for (String name : (List<String>) binding.get("validators")) {
            validators.add(instance(name));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(p -> p.onPreparePropertys(prepare));
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
        plugins.forEach(p -> p.onAddValidators(addValidators));

        boolean[] invalid = new boolean[bills.length];
        for (AbstractValidator validator : validators) {
            validator.initialize(entity, option, key, type);
            validator.preparePropertys();
            validator.setDataEntities(entities(bills, validator.getEntityKey(), entity));
            validator.validate();
            for (AbstractValidator.Message m : validator.getMessages()) {
                int index = m.entity.getDataEntityIndex();
                invalid[index] |= m.level != ErrorLevel.Warning;
                result.message(m.level.name(), bills[index], m.text);
            }
        }
        List<ExtendedDataEntity> valid = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            if (!invalid[i]) {
                valid.add(new ExtendedDataEntity(bills[i], i));
            }
        }
        if (valid.isEmpty()) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(key, valid);
        for (AbstractOperationServicePlugIn plugin : plugins) {
            plugin.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.message(ErrorLevel.Error.name(), null, before.getCancelMessage());
                return result;
            }
        }
        DynamicObject[] data = before.getDataEntities();
        if (data.length == 0) {
            return result;
        }
        Map<String, Map<Object, DynamicObject>> snapshot = Store.snapshot();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(key, data);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(begin);
                if (begin.isCancelOperation()) {
                    throw new IllegalStateException("operation cancelled");
                }
            }
            effect(type, entity, data);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(key, data);
            plugins.forEach(p -> p.endOperationTransaction(end));
        } catch (RuntimeException ex) {
            Logger.getLogger(Operation.class.getName()).log(Level.WARNING, key + " of " + entity + " rolled back", ex);
            Store.restore(snapshot);
            RollbackOperationArgs rollback = new RollbackOperationArgs(key, data);
            plugins.forEach(p -> p.rollbackOperation(rollback));
            result.message(ErrorLevel.FatalError.name(), null, ex.toString());
            return result;
        }
        for (DynamicObject bill : data) {
            result.processed.add(name(bill));
        }
        try {
            AfterOperationArgs after = new AfterOperationArgs(key, data);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (RuntimeException ex) {
            Logger.getLogger(Operation.class.getName()).log(Level.WARNING, key + " of " + entity + " failed after commit", ex);
            result.message(ErrorLevel.FatalError.name(), null, ex.toString());
            return result;
        }
        result.success = result.messages.stream().allMatch(m -> "Warning".equals(m.get("level")));
        return result;
    }

    /** The operation's own effect by its type. */
    private static void effect(String type, String entity, DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            switch (type) {
                case "delete":
                    Store.delete(entity, new QFilter("id", "=", bill.getPkValue()).toArray());
                    continue;
                case "submit":
                    bill.set("billstatus", "B");
                    break;
                case "audit":
                    bill.set("billstatus", "C");
                    break;
                case "unaudit":
                    bill.set("billstatus", "A");
                    break;
                case "sendmsgtoperson":
                    Map<String, Object> message = new LinkedHashMap<>();
                    message.put("entity", entity);
                    message.put("bill", name(bill));
                    message.put("person", bill.getString("person"));
                    Store.send("sendmsgtoperson", message);
                    continue;
                default:
                    break;
            }
            Store.save(bill);
        }
    }

    /** Bills, or one entity per entry row when the validator's entity key names an entry. */
    private static ExtendedDataEntity[] entities(DynamicObject[] bills, String entityKey, String entity) {
        List<ExtendedDataEntity> result = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            if (entityKey == null || entityKey.equals(entity)) {
                result.add(new ExtendedDataEntity(bills[i], i));
                continue;
            }
            for (DynamicObject row : bills[i].getDynamicObjectCollection(entityKey)) {
                result.add(new ExtendedDataEntity(row, i));
            }
        }
        return result.toArray(new ExtendedDataEntity[0]);
    }

    private void message(String level, DynamicObject bill, String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("level", level);
        m.put("bill", bill == null ? null : name(bill));
        m.put("text", text);
        messages.add(m);
    }

    static Object name(DynamicObject bill) {
        Object billno = bill.get("billno");
        return billno != null ? billno : bill.getPkValue();
    }

    @SuppressWarnings("unchecked")
    static <T> T instance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create " + className, e);
        }
    }
}
