// Stand-in for the platform: a message for the message centre.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageInfo {

    private String title;
    private String content;
    private String pubaccNumber;
    private String messageType;
    private List<Long> userIds;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPubaccNumber(String pubaccNumber) {
        this.pubaccNumber = pubaccNumber;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public void setUserIds(List<Long> userIds) {
        this.userIds = userIds;
    }
}
