// Stand-in for the platform: the base of validators. The pipeline (host.Operation) hands in
// the data entities (bills, or entry rows when getEntityKey() names an entry) and reads the messages.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    protected String entityKey;
    private OperateOption option;
    private String operateKey;
    private String operateType;
    private final List<Message> messages = new ArrayList<>();

    /** One message: the entity it is about, its level and its text. */
    public static final class Message {
        public final ExtendedDataEntity entity;
        public final ErrorLevel level;
        public final String text;

        Message(ExtendedDataEntity entity, ErrorLevel level, String text) {
            this.entity = entity;
            this.level = level;
            this.text = text;
        }
    }

    /** Called by the pipeline before preparePropertys and validate. */
    public void initialize(String entityKey, OperateOption option, String operateKey, String operateType) {
        this.entityKey = entityKey;
        this.option = option;
        this.operateKey = operateKey;
        this.operateType = operateType;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public List<Message> getMessages() {
        return messages;
    }

    public abstract void validate();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    public String getEntityKey() {
        return entityKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        messages.add(new Message(entity, level, message));
    }
}
